#!/usr/bin/env bash
# Unpacks each AAR in target/aar (classes into target/classes) and links the libraries' and the
# app's resources with aapt2 into target/resources.ap_ and the R classes.
set -euo pipefail
cd target
rm -rf exploded flat generated-sources/r
mkdir -p exploded flat classes generated-sources/r
links=() packages=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=exploded/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf ../../"$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd classes && jar xf ../"$jar")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "flat/$name.zip"
    links+=(-R "flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R flat/app.zip -o resources.ap_ --java generated-sources/r \
  --extra-packages "$extra"
