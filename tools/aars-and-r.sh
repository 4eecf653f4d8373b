#!/bin/bash
# Unpacks the AndroidX AARs into target/classes and makes R and target/resources.ap_ with Debian's aapt.
set -e
T=${1:-target}; R=$T/generated-sources/r
rm -rf $T/aars; mkdir -p $T/aars $T/classes $R
for f in $T/aar-files/*.aar; do
  n=$(basename $f .aar); mkdir -p $T/aars/$n; (cd $T/aars/$n && jar xf $OLDPWD/$f)
done
for c in $T/aars/*/classes.jar; do unzip -qo $c -d $T/classes; done
# aapt v1 does not know <id name="x"/>
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' $T/aars/*/res/values/values.xml
S=""; P="com.payu.ui:com.payu.threedsui"
for d in $T/aars/*; do
  if [ -d $d/res ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $R -F $T/resources.ap_ --extra-packages $P
