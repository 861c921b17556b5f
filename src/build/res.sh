#!/bin/bash
# Unpacks the AARs (classes into target/classes, test AARs into target/test-classes), links all
# resources with aapt2 into target/app.apk + R.java, and writes Robolectric's test_config.properties.
# $1: the android-all jar.
set -e
cd "$(dirname "$0")/../.."
T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/ext $T/flat $T/generated-sources/r
mkdir -p $T/flat $T/generated-sources/r $T/test-classes/com/android/tools
python3 - $T <<'PY'
import glob, os, sys, zipfile
t = sys.argv[1]
for f in glob.glob(t + '/aar*/*.aar'):
    d = t + '/aars/' + os.path.basename(f)[:-4]
    zipfile.ZipFile(f).extractall(d)
    for j in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
        zipfile.ZipFile(j).extractall(t + ('/test-classes' if '/aar-test/' in f else '/classes'))
PY
# framework-res.apk is API 29: ext.apk adds the newer names the libraries use, with android-all's ids
mkdir -p $T/ext/res/values && echo '<manifest package="android"/>' > $T/ext/AndroidManifest.xml
javap -cp "$1" -constants 'android.R$attr' 'android.R$color' |
  sed -n 's/.* int \(lStar\|system_[a-z]*[0-9]_[0-9]*\) = \([0-9]*\);/\1 \2/p' | {
  echo '<resources>'
  while read n i; do
    case $n in lStar) t=attr v=' format="float"/>' ;; *) t=color v='>#000</color>' ;; esac
    printf '<%s name="%s"%s<public type="%s" name="%s" id="0x%08x"/>\n' $t $n "$v" $t $n $i
  done
  echo '</resources>'; } > $T/ext/res/values/values.xml
aapt package -f -x -M $T/ext/AndroidManifest.xml -S $T/ext/res -I $FW -F $T/ext.apk
R= P=com.fnf.mod.friday.night.mcpeaddons
for f in $T/aar/*.aar; do
  n=$(basename $f .aar) d=$T/aars/$n
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] || continue
  aapt2 compile --dir $d/res -o $T/flat/$n.zip
  R="$R -R $T/flat/$n.zip"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
A=; [ -d src/main/assets ] && A="-A src/main/assets"
# libraries as overlays (none overrides another), the app last
aapt2 link -I $FW -I $T/ext.apk --manifest src/main/AndroidManifest.xml $R -R $T/flat/app.zip $A \
  --auto-add-overlay --extra-packages $P --java $T/generated-sources/r -o $T/app.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=com.alvara
EOT
