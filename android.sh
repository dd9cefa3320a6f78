#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run by the pom at generate-sources: unpacks the AARs
# that maven-dependency-plugin copied (their classes beside the app's or the tests'), makes R and
# the resource package with Debian's aapt, tells Robolectric where they are, and makes the hosts
# file and certificate of the stand-in portal (stubs/PortalStub.kt).
set -eu
target=$1
rm -rf "$target/aar/x"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for file in "$target"/aar/*/*.aar; do
  dir=$target/aar/x/$(basename "$file" .aar)
  mkdir -p "$dir"
  unzip -qo "$file" -d "$dir"
  classes=$target/classes
  [[ $file == */test/* ]] && classes=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand.
    grep -rlZ '<id ' "$dir/res" | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
END

portal=$target/portal
if [ ! -f "$portal/trust.p12" ]; then
  mkdir -p "$portal"
  echo "127.0.0.1 driverportal.example" > "$portal/hosts"
  keytool -genkeypair -keystore "$portal/key.p12" -storepass portal -alias portal -keyalg RSA \
    -dname CN=driverportal.example -ext SAN=dns:driverportal.example -validity 3650
  keytool -exportcert -keystore "$portal/key.p12" -storepass portal -alias portal -file "$portal/portal.cer"
  keytool -importcert -noprompt -keystore "$portal/trust.p12" -storepass portal -alias portal \
    -file "$portal/portal.cer"
fi
