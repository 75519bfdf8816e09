#!/bin/bash
# Run by Maven (generate-sources) with java.home: unpacks the androidx AARs, links the app's
# resources with Debian's aapt into target/resources.ap_ and builds the JNI codec library.
set -e
t=target; a=$t/aar
for f in $a/*.aar; do d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d; done
# aapt v1 does not know aapt2's <id name="x"/> shorthand
sed -i 's/<id name=/<item type="id" name=/' $a/*/res/values/values.xml
for j in $a/*/classes.jar $a/*/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/*/AndroidManifest.xml | paste -sd:)
mkdir -p $t/gen $t/native
aapt package -f -m --auto-add-overlay --extra-packages $pk -J $t/gen -M src/main/AndroidManifest.xml \
    -S src/main/res $(for r in $a/*/res; do echo -S $r; done) \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# the app keeps its own R.java, whose numbers res/values/public.xml pins
rm $t/gen/org/syrenor/aisr/R.java
gcc -shared -fPIC -O2 -I$1/include -I$1/include/linux src/main/cpp/aisrcodec.c -lopus -lcodec2 \
    -o $t/native/libaisrcodec.so
