#!/bin/bash
# Builds the plug-in and starts it in the Eclipse 4.30 IDE workbench (Maven Central jars) under Xvfb.
#   bash run.sh        the workbench: Window > Preferences > OpenSTLinux SDK
#   bash run.sh test   the tests, run inside the workbench; exits non-zero when one fails
set -e
cd "$(dirname "$0")"; T=$PWD/target; P=$T/plugins
mvn -B -q package dependency:copy-dependencies -DoutputDirectory=target/lib
wrap() { while IFS= read -r l; do echo "$l" | fold -w 69 | sed '1!s/^/ /'; done; }  # manifest lines <= 72 bytes
if [ ! -d "$P" ]; then
  mkdir -p "$P" "$T/tmp/b" && cp "$T"/lib/*.jar "$P/"
  # batik & co. are no OSGi bundles: merged into the org.apache.batik.css that e4.ui.css.core requires
  (cd "$T/tmp/b" && for j in "$T"/lib/{batik-,xml-apis-ext-,xmlgraphics-commons-,commons-logging-}*.jar; do unzip -qo "$j" -x 'META-INF/*' || true; done)
  pk=$(cd "$T/tmp/b" && find . -name '*.class' | xargs -n1 dirname | sort -u | sed 's|^\./||;s|/|.|g;s/$/;version="1.17.0"/' | paste -sd,)
  pk=$(echo "$pk" | sed 's/\(org\.w3c\.css\.sac[a-z.]*\);version="1.17.0"/\1;version="1.3.0"/g')
  printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.17.0\nExport-Package: %s\nDynamicImport-Package: *\n' "$pk" | wrap > "$T/tmp/batik.mf"
  rm "$P"/{batik-,xml-apis-ext-,xmlgraphics-commons-,commons-logging-}*.jar
  jar cfm "$P/org.apache.batik.css-1.17.0.jar" "$T/tmp/batik.mf" -C "$T/tmp/b" .
  # commons-jxpath 1.3 requires servlet, jsp, beanutils and jdom: made optional
  unzip -p "$T/lib/commons-jxpath-1.3.jar" META-INF/MANIFEST.MF | tr -d '\r' | sed ':a;N;$!ba;s/\n //g' | grep '^Import-Package' \
    | sed -E 's/(javax\.servlet[a-z.]*|org\.apache\.commons\.beanutils|org\.jdom[a-z.]*)(,|$)/\1;resolution:=optional\2/g' | wrap > "$T/tmp/jx.mf"
  jar ufm "$P/commons-jxpath-1.3.jar" "$T/tmp/jx.mf" 2>/dev/null
fi
cp "$T"/com.st.*.jar "$P/"
rm -f "$P/tests.jar"
if [ "$1" = test ]; then
  # a fragment of the plug-in whose org.eclipse.ui.startup entry runs the tests
  jar cfm "$P/tests.jar" src/test/MANIFEST.MF -C "$T/test-classes" .
  rm -rf "$T/ws"
fi
B=$(for j in "$P"/*.jar; do unzip -p "$j" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' || continue
  case ${j##*/} in org.eclipse.osgi-[0-9]*) continue;; org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s=@2:start;; org.eclipse.core.runtime-*) s=@start;; *) s=;; esac
  printf 'reference:file:%s%s,' "$j" "$s"; done)
mkdir -p "$T/config"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "${B%,}" > "$T/config/config.ini"
export DISPLAY=${DISPLAY:-:99}
xdpyinfo >/dev/null 2>&1 || { Xvfb "$DISPLAY" -screen 0 1400x900x24 >/dev/null 2>&1 & X=$!; trap 'kill $X' EXIT; sleep 2; }
[ "$1" = test ] && TIMEOUT="timeout 900"
$TIMEOUT java -cp "$P"/org.eclipse.osgi-[0-9]*.jar org.eclipse.core.runtime.adaptor.EclipseStarter -clean \
  -configuration "$T/config" -data "$T/ws" -application org.eclipse.ui.ide.workbench -consoleLog
