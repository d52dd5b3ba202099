#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: unpack the AARs that target/aars holds (their
# classes go to target/classes), rewrite the one built on the old support library to androidx, and
# link every library's resources and the app's with aapt2 into target/app.ap_, with R classes for
# the app and for each library package. Argument: the class path of jetifier-processor.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/res-flat" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/res-flat" "$T/generated-sources/r" "$T/classes"

mkdir -p "$T/jetified"
java -cp "$1" build/Jetify.java "$T/aars/com.timehop.stickyheadersrecyclerview.library-0.4.3.aar" \
    "$T/jetified/com.timehop.stickyheadersrecyclerview.library-0.4.3.aar"

libs=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -f "$T/jetified/$name.aar" ]; then aar=$T/jetified/$name.aar; fi
    dir=$T/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
        libs+=(-R "$T/res-flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libs[@]}" -R "$T/res-flat/app.zip" \
    --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$T/app.ap_"
