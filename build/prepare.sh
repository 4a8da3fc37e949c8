#!/usr/bin/env bash
# Passo della build Maven (generate-sources): scompatta gli AAR che maven-dependency-plugin ha
# copiato in target/aars (app) e target/test-aars (test), ne porta le classi nel class path
# (target/classes, target/test-classes), poi collega con aapt le risorse dell'app e degli AAR
# dell'app: R.java (app e pacchetti della support library) e il .ap_ che Robolectric legge.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t="$top/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() {  # $1 = file .aar, $2 = cartella delle classi
    local dir="${1%.aar}"
    if [ ! -f "$dir/.done" ] || [ "$1" -nt "$dir/.done" ]; then
        rm -rf "$dir" && unzip -qo "$1" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
        touch "$dir/.done"
    fi
}
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
    unpack "$aar" "$t/classes"
    dir="${aar%.aar}"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$t"/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/jcometapp.ap_" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/jcometapp.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=delta.it.jcometapp
PROPS
