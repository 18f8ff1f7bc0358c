#!/usr/bin/env bash
# Build step (Maven's generate-sources): puts the Android libraries' classes on the classpath and
# compiles their resources and the app's with Debian's aapt2 into target/resources.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml android-res.sh -newer $T/resources.ap_)" ]; then
  exit 0
fi
rm -rf $T/aar-x $T/flat $T/gen $T/ext
mkdir -p $T/aar-x $T/flat $T/gen $T/classes $T/test-classes $T/ext/res/values
packages=()
libs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aar-x/$n
  unzip -q -o "$a" -d "$d"
  mkdir -p "$d/cls"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$d/cls"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$d/cls"; done
  cp -r "$d/cls/." $T/classes/
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt2 of Android 10 knows no <macro> and no API-31+ framework colours: inline the macros and
    # drop the -v31 and later folders.
    rm -rf "$d"/res/*-v3[1-9]* "$d"/res/*-v[4-9][0-9]*
    if grep -rq '<macro ' "$d/res"; then
      python3 - "$d/res" <<'EOF'
import os, re, sys
root = sys.argv[1]
files = [os.path.join(p, f) for p, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]
macros = {}
pattern = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
for f in files:
    text = open(f, encoding='utf-8').read()
    for name, value in pattern.findall(text):
        macros[name] = value.strip()
ref = re.compile(r'@macro/([A-Za-z0-9_]+)')
def expand(text):
    while ref.search(text):
        text = ref.sub(lambda m: macros[m.group(1)], text)
    return text
for f in files:
    text = open(f, encoding='utf-8').read()
    new = expand(pattern.sub('', text))
    if new != text:
        open(f, 'w', encoding='utf-8').write(new)
EOF
    fi
    aapt2 compile --dir "$d/res" -o $T/flat/$n.flat.zip
    libs+=(-R $T/flat/$n.flat.zip)
  fi
  if [ -n "$pkg" ] && grep -rqF "${pkg//.//}/R\$" "$d/cls"; then packages+=("$pkg"); fi
done
for a in $T/test-aars/*.aar; do
  n=$(basename "$a" .aar)
  unzip -q -o "$a" classes.jar -d $T/aar-x/test-$n
  unzip -q -o $T/aar-x/test-$n/classes.jar -d $T/test-classes
done
# AndroidX core declares android:lStar (API 31), which the API-29 framework lacks: a tiny
# package named android supplies it.
cat > $T/ext/AndroidManifest.xml <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > $T/ext/res/values/attrs.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M $T/ext/AndroidManifest.xml -S $T/ext/res -F $T/ext/ext.apk
aapt2 compile --dir src/main/res -o $T/flat/app.flat.zip
rm -f $T/resources.ap_
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I $FW -I $T/ext/ext.apk \
  --auto-add-overlay "${libs[@]}" -R $T/flat/app.flat.zip --java $T/gen --extra-packages "$extra" 2>&1 \
  | grep -v 'beyond type entryCount' || true
[ -f $T/resources.ap_ ] || { echo "aapt2 link failed"; exit 1; }
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes $(find $T/gen -name R.java)
