#!/bin/bash
# Unpacks the support library AARs that Maven copied to target/aar (classes onto the class paths,
# res/ to aapt), then runs Debian's aapt for R and the resource package target/app.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res
RES="-S src/main/res"
PKGS=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    case "$name" in androidx.test*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
    unzip -qo "$aar" classes.jar -d "$T/aar-res/$name" 2>/dev/null && unzip -qo "$T/aar-res/$name/classes.jar" -d "$dest"
    if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name"
        RES="$RES -S $T/aar-res/$name/res"
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES $( [ -d src/main/assets ] && echo -A src/main/assets ) \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/app.ap_
