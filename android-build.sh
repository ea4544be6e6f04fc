#!/usr/bin/env bash
# Builds the Android resources (Debian's aapt) for Maven.
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# has copied every AAR to target/aar/main (compile/runtime scope) and target/aar/test.
#  0. each X.aar is unzipped to target/aar/{main,test}/X/
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (test AARs -> target/test-classes)
#  2. aapt (Debian, API 29 framework-res) links src/main/res + every AAR's res/ (as overlays)
#     into target/app-res.apk (Robolectric reads it, see test_config.properties) and writes
#     R.java for the app package; R.java for each library package with resources is made
#     from the library's R.txt and the app's R.txt (below).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p $T/classes $T/test-classes $T/generated-sources/r

explode() { # $1 = dir holding copied .aar files
  [ -d "$1" ] || return 0
  local a
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    if [ ! -d "${a%.aar}" ] || [ "$a" -nt "${a%.aar}" ]; then
      rm -rf "${a%.aar}"; mkdir -p "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
      # AARs are built for aapt2; rewrite the constructs aapt (v1) rejects:
      #   <id name="x"/>                      -> <item type="id" name="x"/>
      #   <attr format="f" name="android:x"/> -> <attr name="android:x"/> (no re-declared format)
      #   <attr name="android:lStar"/> (API 31, core >= 1.7) -> app attr "android_lStar": the R field
      #     ColorStateListItem_android_lStar keeps its name; only API-31 colour XML would set it
      find "${a%.aar}/res" -path '*/values*/*.xml' -type f -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} + 2>/dev/null || true
      #   forward "@id/x" references in layouts etc. -> "@+id/x"
      find "${a%.aar}/res" -type f -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    fi
  done
}
explode $T/aar/main
explode $T/aar/test

unpack_classes() { # $1 = dir holding unpacked AARs, $2 = class output dir
  [ -d "$1" ] || return 0
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
  done
  return 0
}
unpack_classes $T/aar/main $T/classes
unpack_classes $T/aar/test $T/test-classes

RES_ARGS=(-S src/main/res)
declare -A LIB_RTXT   # library package -> its R.txt files
for d in $T/aar/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES_ARGS+=(-S "${d}res"); fi
  if [ -s "${d}R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    LIB_RTXT[$pkg]+=" ${d}R.txt"
  fi
done
ASSET_ARGS=()
[ -d src/main/assets ] && ASSET_ARGS=(-A src/main/assets)

# aapt writes R.java + R.txt for the app package; each library package gets an R.java holding
# only the symbols of its own R.txt, with the app's final ids (as the Android Gradle plugin does).
# (Simpler alternative, ~30x more R source: aapt --extra-packages pkg1:pkg2:...)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r $T/aapt
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J $T/generated-sources/r --output-text-symbols $T/aapt \
  -F $T/app-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
for pkg in "${!LIB_RTXT[@]}"; do
  [ "$pkg" = "$APP_PKG" ] && continue
  # the sources already hold an R for this package (with its own ids): no second one
  [ -f "src/main/java/${pkg//.//}/R.java" ] && continue
  out=$T/generated-sources/r/${pkg//.//}
  mkdir -p "$out"
  # shellcheck disable=SC2086
  sort -u ${LIB_RTXT[$pkg]} |
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $4; for (i = 5; i <= NF; i++) v = v " " $i; val[k] = v; next }
    { k = $2 " " $3
      if (!(k in val)) { missing++; next }
      if (!($2 in body)) order[n++] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 0; i < n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}"
          if (missing) printf "%s: skipped %d R.txt symbols the linked resources lack (older dependency versions)\n", pkg, missing > "/dev/stderr" }
  ' $T/aapt/R.txt - > "$out/R.java"
done
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for ${#LIB_RTXT[@]} library packages"
