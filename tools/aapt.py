#!/usr/bin/env python3
"""Maven build step (generate-sources): unpacks the AARs that Maven lists, puts their classes on the class path (target/classes)
and runs Debian's aapt over the app's res/ and the AARs' res/, writing R.java and target/resources.ap_.
The AARs' res/ were made by aapt2 for newer SDKs; their copies are rewritten so that aapt 1 reads them."""
import glob, os, re, shutil, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
known = set(re.findall(r"android:attr/(\w+)", dump))
aars = []
for aar in open("target/aars.txt").read().strip().split(os.pathsep):
    d = "target/aars/" + os.path.basename(aar)[:-4]
    if not os.path.isdir(d):
        zipfile.ZipFile(aar).extractall(d)
    aars.append(d)

for d in aars:
    for jar in [d + "/classes.jar"] + glob.glob(d + "/libs/*.jar"):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall("target/classes", [n for n in z.namelist() if not n.endswith("module-info.class")])

macros = {}
for f in glob.glob("target/aars/*/res/values/*.xml"):
    macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', open(f, encoding="utf-8").read()))

def expand(text):
    while "@macro/" in text:
        text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
    return text

def unknown(name):
    return name not in known

def rewrite(text, layout):
    text = re.sub(r'\s*<macro name="\w+">[^<]*</macro>', "", expand(text))
    text = re.sub(r"<id (name=\"[^\"]*\")\s*/>", r'<item type="id" \1/>', text)
    text = re.sub(r'<dimen (name="[^"]*")>([^<]*%)</dimen>', r'<item type="dimen" \1>\2</item>', text)
    def attr(a):
        n = re.search(r'name="android:(\w+)"', a.group(0))
        if not n:
            return a.group(0)
        if n.group(1) == "lStar":
            return '<attr name="android_lStar" format="float"/>'
        return "" if unknown(n.group(1)) else re.sub(r'\s*format="[^"]*"', "", a.group(0))

    def styleable(m):
        return re.sub(r"<attr [^>]*/>", attr, m.group(0))
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda a: "" if unknown(a.group(1)) else a.group(0), text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda a: "" if unknown(a.group(1)) else a.group(0), text)
    return text.replace('"@id/', '"@+id/') if layout else text

res_dirs, packages = ["src/main/res"], []
for d in aars:
    if not os.path.isdir(d + "/res"):
        continue
    out = "target/aar-res/" + os.path.basename(d)
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    for sub in os.listdir(d + "/res"):
        v = re.search(r"-v(\d+)$", sub)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(out + "/" + sub)
        for f in os.listdir(d + "/res/" + sub):
            src, dst = d + "/res/" + sub + "/" + f, out + "/" + sub + "/" + f
            if f.endswith(".xml"):
                open(dst, "w", encoding="utf-8").write(rewrite(open(src, encoding="utf-8").read(), sub.startswith("layout")))
            else:
                shutil.copy(src, dst)
    res_dirs.append(out)
    if os.path.getsize(d + "/R.txt") > 0:
        packages.append(re.search(r'package="([^"]+)"', open(d + "/AndroidManifest.xml").read()).group(1))

os.makedirs("target/generated-sources/r", exist_ok=True)
cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-crunch", "-m", "-M", "src/main/AndroidManifest.xml",
       "-I", FRAMEWORK, "-A", "src/main/assets", "-J", "target/generated-sources/r",
       "--extra-packages", ":".join(sorted(set(packages))), "-F", "target/resources.ap_"]
for r in res_dirs:
    cmd += ["-S", r]
subprocess.run(cmd, check=True)
