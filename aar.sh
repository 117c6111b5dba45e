#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), from the project directory.
# 1. Unpack each AAR that maven-dependency-plugin copied to target/aars/{compile,test}/ and
#    unzip its classes.jar and libs/*.jar into target/classes (compile) or target/test-classes (test).
# 2. Merge the app's res with every compile-scope AAR's res, compile them with aapt into
#    target/resources.ap_, generate R.java for the app package and for every library package
#    that has an R.txt, and compile those R classes into target/classes.
set -euo pipefail
T=target; S=(); P=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aars/$scope/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $scope = compile ] || continue
    if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
      S+=(-S "$d/res")
      # aapt (v1) knows no <id name="x"/> short form (aapt2 does): rewrite it to <item type="id">
      sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$d"/res/values*/*.xml
    fi
    [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
# framework-res.apk is API 29; androidx.core declares android:lStar and the manifest uses
# android:dataExtractionRules (API 31). Give aapt a second, tiny "android" package holding just those
# attributes at their real public ids (android.R.attr).
F=$T/framework-extra; mkdir -p $F/res/values
echo '<manifest package="android"/>' > $F/AndroidManifest.xml
echo '<resources><attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/>
<attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $F/res/values/attrs.xml
aapt package -f -x -M $F/AndroidManifest.xml -S $F/res -F $F/extra.apk
rm -rf $T/r; mkdir -p $T/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $F/extra.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/r -F $T/resources.ap_ \
  2> >(grep -v '0x0101063e\|0x01010647\|0x63e is larger\|0x647 is larger\|#0101063e\|#01010647\|entry count inconsistent' >&2)
# A hand-written R for the app package replaces aapt's, once each of its fields is checked against aapt's.
H=src/main/java/com/lanmevan/driverdayplanner/R.java; A=$T/r/com/lanmevan/driverdayplanner/R.java
for f in $(grep -o '[A-Za-z_0-9]* = 0x[0-9a-fA-F]*' $H | tr -d ' '); do
  grep -q "int $f;" $A || { echo "$H: $f is not what aapt assigned" >&2; exit 1; }
done
mv $A $T/aapt-app-R.java.txt
javac -nowarn -d $T/classes $(find $T/r -name R.java) $H
