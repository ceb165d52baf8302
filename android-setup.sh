#!/bin/bash
# Run by pom.xml before compiling: fetches the androidx libraries listed flat in android-deps.txt
# (their POMs can't be resolved transitively), unpacks their classes into target/android/classes,
# makes every R class with Debian's aapt and points Robolectric at the app's resources.
set -e
cd "$(dirname "$0")"
T=$PWD/target/android
[ -f $T/done ] && exit 0
rm -rf $T; mkdir -p $T/lib $T/classes/com/android/tools $T/res $T/r
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while read g v t as; do for a in $as; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done < android-deps.txt
  echo '</dependencies></project>'; } > $T/pom.xml
mvn -B -q -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$T/lib
S=; P=
[ -d src/main/res ] && S="-S src/main/res"
for f in $T/lib/*; do
  n=$(basename $f .aar)
  case $f in
    *compose-compiler-plugin*) mv $f $T/compose.jar ;;
    *.jar) unzip -qo $f -d $T/classes ;;
    *.aar) rm -rf $T/x; unzip -qo $f -d $T/x
      for j in $T/x/classes.jar $T/x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
      [ -n "$(ls $T/x/res 2>/dev/null)" ] && mv $T/x/res $T/res/$n && S="$S -S $T/res/$n"
      P="$P:$(grep -o 'package="[^"]*"' $T/x/AndroidManifest.xml | cut -d'"' -f2)" ;;
  esac
done
rm -rf $T/x; find $T/classes -name module-info.class -delete
# aapt v1 rejects <id name=".."/>, and framework-res here (API 29) lacks android:lStar.
find $T/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S -J $T/r --extra-packages ${P#:} -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.DP.DetectionProcedure\n' \
  $T/resources.ap_ $PWD/src/main/AndroidManifest.xml > $T/classes/com/android/tools/test_config.properties
touch $T/done
