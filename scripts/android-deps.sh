#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin would (pom.xml runs it at generate-sources):
# fetches the androidx libraries of the "aars" profile, unpacks their classes into target/classes,
# links the app's and the libraries' resources with Debian's aapt, compiles the libraries' R classes
# and writes Robolectric's test_config.properties. Argument: the local Maven repository.
set -euo pipefail
repo=$1
cd "$(dirname "$0")/.."
root=$PWD
out=$root/target/android
config=$root/target/test-classes/com/android/tools/test_config.properties
if [ -f "$out/stamp" ] && [ -f "$config" ] &&
   [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res -newer "$out/stamp" | head -1)" ]; then
    exit 0
fi
rm -rf "$out"
mkdir -p "$out/libs" "$out/unpacked" "$out/res" "$out/gen" target/classes "$(dirname "$config")"
plugin=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

# 1. The whole graph, from the POMs alone.
mvn -B -q -Paars "$plugin:tree" -Dverbose -DoutputFile="$out/tree.txt"

# 2. The newest version of each androidx artifact, as the packaging of its own POM says.
deps=""
grep -o 'androidx[^ :()]*:[^ :]*:[^ :]*:[^ :]*' "$out/tree.txt" | awk -F: '{print $1 ":" $2, $4}' |
    sort -u | sort -k1,1 -k2V | awk '{v[$1] = $2} END {for (k in v) print k, v[k]}' > "$out/newest.txt"
while read -r ga version; do
    group=${ga%%:*} artifact=${ga#*:}
    pom=$repo/${group//.//}/$artifact/$version/$artifact-$version.pom
    packaging=$(sed -n 's:.*<packaging>\(.*\)</packaging>.*:\1:p' "$pom" | head -1)
    case ${packaging:-jar} in
        aar) type=aar ;;
        pom) continue ;;
        *) type=jar ;;
    esac
    deps+="<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version>"
    deps+="<type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>"
    deps+="</exclusions></dependency>"
    echo "$version $artifact-$version.$type" >> "$out/order.txt"
done < "$out/newest.txt"
cat > "$out/flat.xml" <<EOF
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId>
<version>1</version><dependencies>$deps</dependencies></project>
EOF
mvn -B -q -f "$out/flat.xml" "$plugin:copy-dependencies" -DoutputDirectory="$out/libs"

# 3. Classes, oldest version first so that newer ones win; each library's resources and R package.
packages=""
for file in $(sort -V "$out/order.txt" | cut -d' ' -f2); do
    name=${file%.*}
    if [[ $file == *.jar ]]; then
        unzip -q -o "$out/libs/$file" -d target/classes
        continue
    fi
    dir=$out/unpacked/$name
    unzip -q -o "$out/libs/$file" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        cp -r "$dir/res" "$out/res/$name"
        find "$out/res/$name" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
            -e 's/<id name=/<item type="id" name=/g' {} +
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done

# 4. Resources: aapt v1 reads neither dataExtractionRules nor newer resource syntax.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
libres=()
for dir in "$out"/res/*; do libres+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$out/AndroidManifest.xml" -S src/main/res \
    "${libres[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
    -J "$out/gen" --extra-packages "${packages#:}"
rm "$out/gen/com/example/dallascallerid/R.java"
javac -nowarn -d target/classes $(find "$out/gen" -name R.java)

# 5. Robolectric's view of the app.
cat > "$config" <<EOF
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.example.dallascallerid
EOF
touch "$out/stamp"
