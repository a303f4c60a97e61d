#!/usr/bin/env python3
"""Source and Android resource step for the Maven build (run by exec-maven-plugin in generate-sources).

Usage: build.py <project basedir>
Does    0. copies src/main/java to target/generated-sources/app, less the files that
           tools/not-yet-built.txt lists (paths under src/main/java; '#' starts a comment)
Reads   target/aar-main.txt, target/aar-test.txt  (':'-separated AAR paths from dependency:build-classpath;
        main = compile+runtime scope, test = all scopes)
Does    1. unzips every AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into
           target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
        2. rewrites the library res/ dirs so Debian's aapt v1 (API 29) accepts them (see sanitize())
        3. copies src/main/assets and zips each folder of src/main/assets-src as <folder>.zip into target/assets
        4. aapt package -> target/generated-sources/r/**/R.java (app + every library package whose
           R.txt is non-empty) and target/resources.ap_
        5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FW = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # Debian's aapt / framework-res.apk know API 29

os.chdir(sys.argv[1])
T = "target"
APP = f"{T}/generated-sources/app"
for d in (f"{T}/aar", f"{T}/generated-sources/r", APP):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
os.makedirs(f"{T}/generated-sources/r", exist_ok=True)

left_out = {l.split("#")[0].strip() for l in open("tools/not-yet-built.txt")} - {""}
shutil.copytree("src/main/java", APP, ignore=lambda d, names: [
    n for n in names if os.path.relpath(os.path.join(d, n), "src/main/java") in left_out])

def aars(name):
    return [p for p in open(f"{T}/{name}").read().strip().split(":") if p]

main = aars("aar-main.txt")
res_dirs, packages = [], []
for aar in aars("aar-test.txt"):
    d = f"{T}/aar/{os.path.basename(aar)[:-4]}"
    zipfile.ZipFile(aar).extractall(d)
    out = f"{T}/classes" if aar in main else f"{T}/test-classes"
    for jar in [f"{d}/classes.jar"] + glob.glob(f"{d}/libs/*.jar"):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(out)
    if aar not in main:
        continue
    m = re.search(r'package="([^"]+)"', open(f"{d}/AndroidManifest.xml").read())
    if m and os.path.exists(f"{d}/R.txt") and os.path.getsize(f"{d}/R.txt") > 0:
        packages.append(m.group(1))  # library code references <package>.R
    if os.path.isdir(f"{d}/res") and os.listdir(f"{d}/res"):
        res_dirs.append(f"{d}/res")

# ---------------------------------------------------------------- sanitize for aapt v1
public_attrs = set(re.findall(
    r"resource 0x0101\w{4} android:attr/(\w+): .*\(PUBLIC\)",
    subprocess.run(["aapt", "dump", "resources", FW], capture_output=True, text=True).stdout))

def sanitize(res_dirs):
    files = []
    for res in res_dirs:
        for sub in os.listdir(res):
            m = re.search(r"-v(\d+)$", sub)
            if m and int(m.group(1)) > MAX_API:          # values-v31, color-v31, ...
                shutil.rmtree(f"{res}/{sub}")
            else:
                files += glob.glob(f"{res}/{sub}/*.xml")
    text = {f: open(f, encoding="utf-8").read() for f in files}
    # <macro> (aapt2, API 31+): inline @macro/name everywhere, drop the definitions
    macros = {}
    for f, s in text.items():
        for name, val in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', s, re.S):
            macros[name] = val.strip()
        text[f] = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", s, flags=re.S)
    for _ in range(3):  # macros may reference macros
        for f, s in text.items():
            text[f] = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], s)
    unknown = lambda n: n not in public_attrs
    for f, s in text.items():
        # <id name="x"/>  ->  <item type="id" name="x"/>
        s = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', s)
        # <dimen name="x">30%</dimen> (aapt2 only) -> explicit fraction-format dimen item
        s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                   r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
        # <attr format="float" name="android:alpha"/> re-defines a framework attr for aapt v1
        s = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", s)
        s = re.sub(r'(<attr name="android:\w+") format="[^"]*"', r"\1", s)
        # forward references to ids (aapt2 creates them, aapt v1 does not)
        if "/values" not in f:
            s = s.replace('"@id/', '"@+id/')
        # framework attrs newer than API 29 (android:lStar): keep the styleable index field
        # (R.styleable.X_android_lStar) by declaring a same-named local attr; drop style items
        # and XML attributes that use it.
        s = re.sub(r'<attr name="android:(\w+)"\s*/>',
                   lambda m: f'<attr name="android_{m.group(1)}" format="float"/>' if unknown(m.group(1)) else m.group(0), s)
        s = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>',
                   lambda m: "" if unknown(m.group(1)) else m.group(0), s)
        s = re.sub(r'\s+android:(\w+)="[^"]*"',
                   lambda m: "" if unknown(m.group(1)) else m.group(0), s)
        if s != open(f, encoding="utf-8").read():
            open(f, "w", encoding="utf-8").write(s)

sanitize(res_dirs)

# ---------------------------------------------------------------- assets: src/main/assets, and each folder of
# src/main/assets-src zipped as <folder>.zip (configuration sets the app ships)
ASSETS = f"{T}/assets"
shutil.rmtree(ASSETS, ignore_errors=True)
if os.path.isdir("src/main/assets"):
    shutil.copytree("src/main/assets", ASSETS)
os.makedirs(ASSETS, exist_ok=True)
for name in sorted(os.listdir("src/main/assets-src")) if os.path.isdir("src/main/assets-src") else []:
    shutil.make_archive(f"{ASSETS}/{name}", "zip", f"src/main/assets-src/{name}")

# ---------------------------------------------------------------- aapt
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", "src/main/AndroidManifest.xml", "-I", FW, "-S", "src/main/res", "-A", ASSETS]
for r in res_dirs:
    cmd += ["-S", r]
packages += ["com.obrolio.android.nfcservice", "com.obrolio.android.qrcodeservice"]  # app code imports these R
cmd += ["--extra-packages", ":".join(packages),
        "-J", f"{T}/generated-sources/r", "-F", f"{T}/resources.ap_"]
subprocess.run(cmd, check=True)

cwd = os.getcwd()
with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as p:
    p.write(f"android_merged_manifest={cwd}/src/main/AndroidManifest.xml\n"
            f"android_resource_apk={cwd}/{T}/resources.ap_\n"
            "android_custom_package=com.obrolio\n")
