# Run by Maven: installs Capacitor, unpacks the AARs (classes to target/classes) and makes the
# resource apk and the library R classes with aapt.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
cd target
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt v1 knows neither <id name=…/> nor android:lStar (API 31).
sed -i -e 's/<id name=/<item type="id" name=/' \
  -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' aar/*/res/values/values.xml
mkdir -p gen classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S ../$cap/res $res \
  -A ../src/main/assets -A ../$cap/assets -F resources.apk -J gen \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
echo "android_resource_apk=$PWD/resources.apk" > classes/com/android/tools/test_config.properties
