#!/usr/bin/env bash
# Build step, run by pom.xml before compiling: what the Android Gradle plugin would do for this app.
# Puts the classes of the AARs (target/aars) on the class paths, compiles and links the app's and the
# libraries' resources with Debian's aapt2 against $1 (framework-res.apk), writes the libraries' R
# classes, keeps every id of src/main/java/.../R.java, and tells Robolectric where the result is.
set -euo pipefail
android_jar=$1
app=su.lorbelix.amosteel
app_r=src/main/java/${app//.//}/R.java
t=target
rm -rf "$t/aar" "$t/res" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/res" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

packages=()
libs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -q -o "$aar" -d "$dir"
  case $name in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] && [ -d "$dir/res" ] || continue
  # framework-res.apk is API 29: folders for API 30 and up name what it lacks.
  find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  [ -n "$(ls -A "$dir/res")" ] || continue
  aapt2 compile --dir "$dir/res" -o "$t/res/$name.zip"
  libs+=(-R "$t/res/$name.zip")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# type/name value, for each field of an R.java
r_ids() {
  awk '/ class / { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
       /static (final )?int [A-Za-z0-9_]+ ?= ?(0x)?[0-9a-fA-F]+;/ {
         sub(/;.*/, ""); sub(/.* int /, ""); sub(/ ?= ?/, " "); print type "/" $0 }' "$1" |
    while read -r res id; do echo "$res $((id))"; done
}
r_ids "$app_r" | while read -r res id; do
  type=${res%%/*} name=${res#*/}
  [ "$type" = style ] && name=${name//_/.}
  printf '%s:%s/%s = 0x%08x\n' "$app" "$type" "$name" "$id"
done > "$t/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$t/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$android_jar" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libs[@]}" -R "$t/res/app.zip" --stable-ids "$t/stable-ids.txt" \
  --java "$t/generated-sources/r" --extra-packages "$extra" -o "$t/resources.ap_"

# The app's own R.java stays the one in src/main/java; any id aapt2 gave otherwise is a build error.
linked=$t/generated-sources/r/${app//.//}/R.java
drift=$(join <(r_ids "$app_r" | sort) <(r_ids "$linked" | sort) |
  awk '$2 != $3')
rm "$linked"
if [ -n "$drift" ]; then
  echo "R.java ids differ from the linked resources (name, R.java, aapt2):" >&2
  echo "$drift" >&2
  exit 1
fi

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$app
EOF
