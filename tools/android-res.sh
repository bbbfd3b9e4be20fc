#!/usr/bin/env bash
# Android build steps for Maven without the Android SDK (exec-maven-plugin runs it in generate-sources):
# 1. AARs copied to target/aars/{main,test} are unzipped; classes.jar + libs/*.jar go into target/(test-)classes;
# 2. each AAR's res/ is rewritten into what Debian's aapt (v1) with API-29 framework-res accepts;
# 3. aapt: app + library res -> app R.java + resources apk; library R.java from each AAR's R.txt;
# 4. com/android/tools/test_config.properties (Robolectric's build-system API) goes into target/test-classes.
set -euo pipefail
BASE=${1:-$PWD}; OUT=${2:-$BASE/target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip python3 "$FW"; do command -v $t >/dev/null || [ -f "$t" ] || {
  echo "android-res.sh: missing $t: apt-get install -y aapt android-framework-res unzip python3" >&2; exit 1; }; done
cd "$BASE"; MANIFEST=src/main/AndroidManifest.xml; mkdir -p "$OUT/tmp"   # java.io.tmpdir of the test JVM
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
# 0. kapt has target/classes (the AAR classes) on its class path, so the last build's own classes must go first: else Hilt
#    finds its processed-root sentinel and old Hilt_*/Dagger* classes there and skips the component (no-clean rebuild fails).
[ -f "$OUT/classes/.aar-classes" ] && find "$OUT/classes" -type f -newer "$OUT/classes/.aar-classes" -delete
STAMP="$OUT/android-res.stamp"
if [ -f "$STAMP" ] && [ -f "$OUT/resources.ap_" ] && [ -f "$OUT/classes/.aar-classes" ] \
   && [ -f "$OUT/test-classes/com/android/tools/test_config.properties" ] \
   && [ -z "$(find src/main/res src/main/assets "$MANIFEST" "$OUT/aars" "$0" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "android-res.sh: up to date"; exit 0; fi

# 1. AARs -> directories; classes onto the class paths
for kind in main test; do
  dest="$OUT/classes"; [ $kind = test ] && dest="$OUT/test-classes"; mkdir -p "$dest"
  for aar in "$OUT"/aars/$kind/*.aar; do
    [ -f "$aar" ] || continue; dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  done
done
touch "$OUT/classes/.aar-classes"

# 2. library res fixed up for aapt v1 -> target/aar-res/<aar>/
LIBS=(); for d in "$OUT"/aars/main/*/; do [ -d "$d/res" ] && LIBS+=("${d%/}"); done
FIXED="$OUT/aar-res"; rm -rf "$FIXED"; mkdir -p "$FIXED/0-compat/values"
aapt dump resources "$FW" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([^:]*\): flags=0x4.*/\1/p' > "$OUT/framework-public.txt"
python3 - "$OUT/framework-public.txt" "$FIXED" "${LIBS[@]}" <<'PY'
# aapt v1 rejects, in AAR res built by aapt2 for newer frameworks: <macro> (inlined), <id name> (-> <item type="id">),
# <dimen>30%</dimen> (-> fraction item), duplicate/re-formatted attrs in styleables, forward @id/ refs (-> @+id/),
# android:X attrs and @android: refs newer than API 29 (dropped, or a neutral value where an R field would be lost).
# An unknown android:X in a styleable becomes a local attr "android_X": R.styleable.Foo_android_X still exists.
import glob, os, re, shutil, sys, xml.etree.ElementTree as ET
known = set(open(sys.argv[1]).read().split()); out = sys.argv[2]; libs = sys.argv[3:]
A = '{http://schemas.android.com/apk/res/android}'
for p, u in [('android', A[1:-1]), ('app', 'http://schemas.android.com/apk/res-auto'),
             ('tools', 'http://schemas.android.com/tools'), ('aapt', 'http://schemas.android.com/aapt')]: ET.register_namespace(p, u)
REF = re.compile(r'[@?]\*?\+?android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)')
NEUTRAL = {'color': '#FF808080', 'dimen': '0dp', 'integer': '0', 'bool': 'false', 'string': '', 'fraction': '0%'}
def unknown_ref(v): return any(not (m.group(1) == 'id' and v.startswith('@+')) and (m.group(1) or 'attr') + '/' + m.group(2) not in known
                               for m in REF.finditer(v or ''))
def new_attr(n): return n.startswith('android:') and 'attr/' + n[8:] not in known
macros, compat = {}, set()
for f in [f for lib in libs for f in glob.glob(lib + '/res/values*/*.xml')]:
    macros.update(re.findall(r'<macro name="([^"]+)">\s*([^<]*?)\s*</macro>', open(f, encoding='utf-8').read()))
def mac(v):
    while v and v.strip().startswith('@macro/'): v = macros[v.strip()[7:]]
    return v
def fix_values(root):
    ch0 = ET.tostring(root)
    for el in list(root):
        if el.tag == 'macro': root.remove(el); continue
        if el.tag == 'id': el.tag = 'item'; el.set('type', 'id')
        if el.tag == 'dimen' and (el.text or '').strip().endswith('%'): el.tag = 'item'; el.attrib.update(type='dimen', format='fraction')
        if el.tag in ('declare-styleable', 'style'):
            seen = set()
            for ch in list(el):
                n = ch.get('name', ''); ch.text = mac(ch.text)
                if el.tag == 'declare-styleable' and n in seen: el.remove(ch)
                elif el.tag == 'declare-styleable' and new_attr(n): ch.attrib.clear(); ch[:] = []; ch.set('name', 'android_' + n[8:]); compat.add(n[8:])
                elif el.tag == 'declare-styleable' and n.startswith('android:'): ch.attrib.pop('format', None); ch[:] = []
                elif new_attr(n) or unknown_ref(ch.text): el.remove(ch)
                seen.add(n)
        elif el.tag == 'attr' and new_attr(el.get('name', '')): root.remove(el)
        else:
            kind = el.get('type') if el.tag == 'item' else el.tag.replace('-array', '')
            for node in [el] + list(el):
                node.text = mac(node.text)
                if unknown_ref(node.text):
                    if NEUTRAL.get(kind) is None: root.remove(el); break
                    node.text = NEUTRAL[kind]
    return ET.tostring(root) != ch0
def fix_file(root, color_dir):
    ch0 = ET.tostring(root)
    for el in root.iter():
        for k, v in list(el.attrib.items()):
            v = mac(v); v = '@+id/' + v[4:] if v.startswith('@id/') else v
            if k.startswith(A) and new_attr('android:' + k[len(A):]): v = None
            elif unknown_ref(v): v = '#FF808080' if color_dir or 'olor' in k else None
            if v is None: del el.attrib[k]
            else: el.set(k, v)
    return ET.tostring(root) != ch0
for lib in libs:
    dst = os.path.join(out, os.path.basename(lib))
    for d in os.listdir(lib + '/res'):
        os.makedirs(f'{dst}/{d}')
        for f in os.listdir(f'{lib}/res/{d}'):
            src, to = f'{lib}/res/{d}/{f}', f'{dst}/{d}/{f}'
            if f.endswith('.xml'):
                tree = ET.parse(src)
                if fix_values(tree.getroot()) if d.startswith('values') else fix_file(tree.getroot(), d.startswith('color')):
                    tree.write(to, encoding='utf-8', xml_declaration=True); continue
            shutil.copyfile(src, to)
with open(f'{out}/0-compat/values/compat-attrs.xml', 'w') as f:
    f.write('<resources>\n' + ''.join(f'<attr name="android_{a}" format="reference|string|color|dimension|boolean|integer|float|fraction"/>\n'
                                       for a in sorted(compat)) + '</resources>\n')
PY

# 3. aapt: the first -S wins, so app res first; assets too; R.java for the app package
RES=(-S src/main/res -S "$FIXED/0-compat"); for lib in "${LIBS[@]}"; do RES+=(-S "$FIXED/$(basename "$lib")"); done
GEN="$OUT/generated-sources/aapt"; rm -rf "$GEN"; mkdir -p "$GEN"
for a in src/main/assets "$OUT"/aars/main/*/assets; do [ -d "$a" ] && RES+=(-A "$a"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" "${RES[@]}" -I "$FW" -J "$GEN" -F "$OUT/resources.ap_"
# library R classes: the symbols of each AAR's R.txt with the app's values (aapt's --extra-packages would copy
# the whole table into every package: ~150 MB of R.java and 30 s of javac)
python3 - "$GEN" "$APP_PKG" "$OUT"/aars/main/*/ <<'PY'
import os, re, sys
gen, app, aars = sys.argv[1], sys.argv[2], sys.argv[3:]
src = open(f"{gen}/{app.replace('.', '/')}/R.java").read()
vals = {(c, n): (a, ' '.join(v.split())) for c, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', src, re.S)
        for a, n, v in re.findall(r'public static final int(\[\])? (\w+)\s*=\s*([^;]+);', body)}
n = 0
for aar in aars:
    if not os.path.exists(aar + 'R.txt'): continue
    pkg = re.search(r'package="([^"]+)"', open(aar + 'AndroidManifest.xml').read()).group(1)
    classes = {}
    for p in (line.split() for line in open(aar + 'R.txt')):
        if len(p) >= 3 and (p[1], p[2]) in vals: classes.setdefault(p[1], {})[p[2]] = vals[(p[1], p[2])]
    if not classes or pkg == app: continue
    os.makedirs(f"{gen}/{pkg.replace('.', '/')}", exist_ok=True); n += 1
    with open(f"{gen}/{pkg.replace('.', '/')}/R.java", 'w') as f:
        f.write(f'package {pkg};\npublic final class R {{\n' + ''.join(f'  public static final class {c} {{\n' + ''.join(
            f'    public static final int{a} {k} = {v};\n' for k, (a, v) in sorted(fs.items())) + '  }\n' for c, fs in sorted(classes.items())) + '}\n')
print(f'android-res.sh: R for {app} + {n} library packages')
PY

# 4. Robolectric's build-system API config
mkdir -p "$OUT/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$BASE/$MANIFEST" "$OUT/resources.ap_" "$APP_PKG" > "$OUT/test-classes/com/android/tools/test_config.properties"
touch "$STAMP"
