#!/bin/sh
# Build step called by maven-antrun-plugin with every AAR that Maven resolved: puts each AAR's
# classes into target/classes, then makes R (app and libraries) and target/resources.ap_ with aapt.
set -e
res="" pkgs="" i=0
for aar in "$@"; do
    i=$((i + 1)); dir=target/aar/$i
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
rm -rf target/gen; mkdir -p target/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -J target/gen -F target/resources.ap_ \
    --extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd:)"
javac -nowarn -d target/classes $(find target/gen -name R.java)
