#!/usr/bin/env bash
# Builds the resources apk that Robolectric loads and the R classes of Capacitor and the AARs,
# and puts the AARs' classes on the class path (target/classes). Run by Maven, argument: Capacitor's src/main.
set -euo pipefail
cap=$1
out=target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # Debian's aapt takes ids only in the <item type="id"> form.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p $out
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
  -J $out -F target/resources.ap_ --extra-packages "$packages"
# The committed R.java stays the app's R class.
rm $out/com/ralraria/poolcontrol/R.java
