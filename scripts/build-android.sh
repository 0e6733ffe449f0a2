#!/bin/bash
# Run by Maven before compiling: puts the AARs' classes in target/classes, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ (which Robolectric
# reads) and R classes, then makes test keys and update archives (this app at versionCode 18).
set -e
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $capacitor/res)
mkdir -p target/classes target/generated-sources/r target/updates/{release,other}
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt 1 reads neither <id name=…/> nor android:lStar (after API 29): the id becomes an item,
  # lStar a local attr whose styleable field keeps the name that core reads.
  sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$dir"/res/values/values.xml
  res+=(-S "$dir/res")
done
link=(aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}"
  -I /usr/share/android-framework-res/framework-res.apk)
"${link[@]}" -m -A src/main/assets -A $capacitor/assets -J target/generated-sources/r -F target/resources.ap_ \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
updates=target/updates
"${link[@]}" --version-code 18 --replace-version -F $updates/unsigned.apk
# release signs the installed app, and serves the update server's HTTPS too.
for key in release other; do
  [ -f $updates/$key.p12 ] || keytool -genkeypair -keystore $updates/$key.p12 -storepass testpass -alias $key \
    -keyalg RSA -validity 3650 -dname CN=$key -ext san=dns:updates.example
  apksigner sign --ks $updates/$key.p12 --ks-pass pass:testpass --v4-signing-enabled false \
    --out $updates/$key/talrito-matgo-test.apk $updates/unsigned.apk
done
