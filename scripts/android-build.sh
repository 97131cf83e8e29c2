#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the support library AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path,
# links the app's and the AARs' resources with Debian's aapt into R.java and a resource
# package, and tells Robolectric where the manifest and that package are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/test-libs"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-libs" "$target/test-classes/com/android/tools"

res_args=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # androidx.test comes with Robolectric: its classes go on the tests' class path only.
    classes=$target/classes
    [[ $name == androidx.test* ]] && classes=$target/test-libs
    [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [[ -d $dir/res && $name == com.android.support* ]] && res_args+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.transition

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=personal.jhjeong.app.favoriteapplauncherPRO
PROPS
