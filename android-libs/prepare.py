"""Build step of android-libs: makes the AARs that dependency:copy put in target/aars usable by Maven.

Their classes go into target/classes (aars/main) and target/test-classes (aars/test); their res
folders, made readable for Debian's aapt (API 29 framework), are linked with the app's manifest and
res into target/resources.apk and the R.java files under target/generated-sources/r.
"""
import io
import re
import shutil
import subprocess
import zipfile
from pathlib import Path

TARGET = Path("target")
APP = Path("../src/main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SKIPPED = re.compile(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA)|versions/.*)$|(^|/)module-info\.class$")


def unpack_classes(jar, into):
    jar.extractall(into, [n for n in jar.namelist() if not n.endswith("/") and not SKIPPED.search(n)])


def readable_res(aar, name):
    """Copies the AAR's res without what aapt v1 rejects: -v30+ folders, android:lStar, <id/>."""
    out = TARGET / "res" / name
    shutil.rmtree(out, ignore_errors=True)
    for entry in aar.namelist():
        folder = re.match(r"res/([^/]+)/[^/]+$", entry)
        if not folder or any(int(v) >= 30 for v in re.findall(r"-v(\d+)", folder.group(1))):
            continue
        text = aar.read(entry)
        if entry.endswith(".xml"):
            text = text.decode("utf-8")
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r"<id name=", '<item type="id" name=', text).encode("utf-8")
        path = out / entry[len("res/"):]
        path.parent.mkdir(parents=True, exist_ok=True)
        path.write_bytes(text)
    return [out] if out.exists() else []


def main():
    res_dirs, symbols = [], {}
    for kind, classes in (("main", "classes"), ("test", "test-classes")):
        for archive in sorted((TARGET / "aars" / kind).iterdir()):
            with zipfile.ZipFile(archive) as aar:
                if archive.suffix == ".jar":
                    unpack_classes(aar, TARGET / classes)
                    continue
                for entry in aar.namelist():
                    if entry == "classes.jar" or re.match(r"libs/[^/]+\.jar$", entry):
                        unpack_classes(zipfile.ZipFile(io.BytesIO(aar.read(entry))), TARGET / classes)
                r_txt = aar.read("R.txt").decode() if "R.txt" in aar.namelist() else ""
                if r_txt.strip():
                    package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
                    symbols.setdefault(package, []).extend(r_txt.splitlines())
                res_dirs += readable_res(aar, archive.stem)
    r_dir = TARGET / "generated-sources" / "r"
    r_dir.mkdir(parents=True, exist_ok=True)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-crunch", "--no-version-vectors",
               "-M", str(APP / "AndroidManifest.xml"), "-S", str(APP / "res")]
    for res in res_dirs:
        command += ["-S", str(res)]
    command += ["-I", FRAMEWORK, "-m", "-J", str(r_dir), "--extra-packages", ":".join(symbols),
                "-F", str(TARGET / "resources.apk")]
    subprocess.run(command, check=True)
    for package, lines in symbols.items():
        add_stripped_symbols(r_dir / package.replace(".", "/") / "R.java", lines)


def add_stripped_symbols(r_java, lines):
    """Library code reads every R field that its R.txt lists; gives the stripped ones a value."""
    text = r_java.read_text()
    missing = {}
    for line in lines:
        parts = line.split()
        if len(parts) != 4 or parts[0] != "int":
            continue
        _, kind, name, _ = parts
        if not re.search(rf"\b{name}\s*=", text):
            same = re.search(rf"\b{name.replace('_android_', '_')}\s*=\s*(\w+);", text)
            missing.setdefault(kind, {})[name] = same.group(1) if same else "0"
    for kind, fields in missing.items():
        body = "".join(f"        public static final int {n}={v};\n" for n, v in fields.items())
        text = text.replace(f"public static final class {kind} {{\n", f"public static final class {kind} {{\n{body}", 1)
    r_java.write_text(text)


main()
