#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path, and
# runs Debian's aapt (v1) over the app's and the libraries' resources to make R and the resource
# package that Robolectric loads.
# Arguments: build directory, jetifier class path, android-all jar, framework-res.apk.
set -euo pipefail
target=$1
jetifier_cp=$2
android_all=$3
framework_res=$4
aar_dir=$target/aar
classes=$target/classes
mkdir -p "$aar_dir" "$classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=$aar_dir/$name
    if [ ! -d "$out" ]; then
        if unzip -p "$aar" classes.jar | grep -aq 'android/support/'; then
            java -cp "$jetifier_cp" tools/Jetify.java "$aar" "$target/aars/$name.jetified"
            aar=$target/aars/$name.jetified
        fi
        mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        # aapt v1 does not know AAPT2's <id name="x"/> in values XML.
        if [ -d "$out/res" ]; then
            find "$out/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        fi
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.kotlin_module'
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
    if [ -d "$out/res" ]; then
        res_args+=(-S "$out/res")
    fi
    if [ -s "$out/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done

# Test-scope AARs (Robolectric's) go to the test class path only.
for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > "$target/test-aar.jar"
    mkdir -p "$target/test-classes"
    unzip -q -o "$target/test-aar.jar" -d "$target/test-classes" -x 'META-INF/*'
done

# Attributes the libraries use that framework-res.apk (API 29) lacks: declared with their SDK 35 ids.
attrs=$target/attrs
if [ ! -f "$attrs/attrs.apk" ]; then
    mkdir -p "$attrs/res/values"
    used=$(grep -rhoE 'android:[A-Za-z]+' "$aar_dir"/*/res src/main/res 2>/dev/null | sed 's/android://' | sort -u)
    known=$(aapt dump resources "$framework_res" | grep -oE 'android:attr/[A-Za-z]+' | sed 's#android:attr/##' | sort -u)
    javap -constants -cp "$android_all" 'android.R$attr' > "$attrs/sdk-attrs.txt"
    {
        echo '<resources>'
        for attr in $(comm -23 <(echo "$used") <(echo "$known")); do
            id=$(sed -n "s/.* int $attr = \([0-9]*\);/\1/p" "$attrs/sdk-attrs.txt")
            [ -n "$id" ] || continue
            printf '<attr name="%s" format="reference|color|dimension|boolean|integer|float|string|enum|flags"/>\n' "$attr"
            printf '<public type="attr" name="%s" id="0x%08x"/>\n' "$attr" "$id"
        done
        echo '</resources>'
    } > "$attrs/res/values/attrs.xml"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$attrs/AndroidManifest.xml"
    aapt package -f -x -M "$attrs/AndroidManifest.xml" -S "$attrs/res" -I "$framework_res" -F "$attrs/attrs.apk"
fi

packages+=(com.drabelio.builder)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework_res" -I "$attrs/attrs.apk" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=
android_resource_apk=$target/resources.ap_
android_custom_package=com.renrorel.va.securities
EOF
