#!/usr/bin/env bash
# Maven puts no AAR on a class path: this fetches the libraries that android-libraries.txt lists into
# target/android-libs (through a generated pom, without their own dependencies), unpacks them into
# target/classes, and runs aapt over the app's manifest and every AAR's res/ to make the R classes and
# target/resources.ap_ (Robolectric reads the resources from it).
# Usage: prepare-android.sh TARGET_DIR APP_MAIN_DIR
set -euo pipefail
target=$1
app=$2
classes=$target/classes
unpacked=$target/android-unpacked
generated=$target/generated-sources/r
# Stale Hilt classes from an earlier build would make kapt skip generating the Hilt component.
rm -rf "$classes" "$unpacked" "$generated"
mkdir -p "$classes" "$unpacked" "$generated" "$target/android-libs"

items=$(grep -v '^#' "$(dirname "$0")/android-libraries.txt" | while IFS=: read -r group artifact version type; do
  echo "<artifactItem><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>${type:-jar}</type></artifactItem>"
done)
cat > "$target/android-libs/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-libs</artifactId><version>1</version>
<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>$target/android-libs</outputDirectory><artifactItems>$items</artifactItems></configuration>
</plugin></plugins></build></project>
POM
mvn -B -q -f "$target/android-libs/pom.xml" dependency:copy

unpack_jar() {
  # Exit code 11 only says that one of the excluded names is not in this jar.
  unzip -qqo "$1" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
}

res_args=()
packages=()
for lib in "$target"/android-libs/*.{aar,jar}; do
  case "$lib" in
    *.jar) unpack_jar "$lib" ;;
    *.aar)
      dir=$unpacked/$(basename "$lib" .aar)
      unzip -qo "$lib" -d "$dir"
      [ -f "$dir/classes.jar" ] && unpack_jar "$dir/classes.jar"
      for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_jar "$jar"; done
      if [ -d "$dir/res" ]; then
        # aapt v1 knows neither android:lStar (API 31) nor the short <id name="x"/> form.
        { grep -rlE 'lStar|<id name=' "$dir/res" || true; } | xargs -r sed -i -E \
          -e 's/[[:space:]]*android:lStar="[^"]*"//g' -e '/name="android:lStar"/d' -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g'
        res_args+=(-S "$dir/res")
      fi
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
      ;;
  esac
done

app_res=()
[ -d "$app/res" ] && app_res=(-S "$app/res")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${app_res[@]}" "${res_args[@]}" \
  --extra-packages "$extra" -J "$generated" -F "$target/resources.ap_"
