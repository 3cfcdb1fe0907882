#!/usr/bin/env python3
"""Android build steps Maven lacks, run by the pom's exec executions.

  aars REPO  (validate) fetch every AAR of the dependency graph and write its classes.jar
             (libs/*.jar merged in) as X.jar beside X.aar, which .mvn/aar's handler resolves
  res  REPO  (generate-sources) compile src/main/res with the AARs' res through Debian's aapt
             into the resource package Robolectric loads, and generate the libraries' R classes
"""
import os, re, shutil, subprocess, sys, zipfile

OUT = "target/android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = {"au.com.valtetec.iqkradio": "src/main/java/au/com/valtetec/iqkradio/R.java",
               "androidx.recyclerview": "src/main/java/androidx/recyclerview/R.java"}


def mvn(repo, *args):
    subprocess.run(["mvn", "-q", "-B", f"-Dmaven.repo.local={repo}", *args], check=True)


def graph(repo):
    """(group, artifact, version) of every AAR the project resolves, read from the POMs alone."""
    tree = f"{OUT}/tree.txt"
    mvn(repo, "-N", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", f"-DoutputFile={os.path.abspath(tree)}")
    found = set()
    for g, a, v in re.findall(r"([\w.\-]+):([\w.\-]+):(?:jar|aar):([\w.\-]+):(?:compile|runtime|test|provided)",
                              open(tree).read()):
        pom = f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
        if os.path.exists(pom) and "<packaging>aar</packaging>" in open(pom, errors="replace").read():
            found.add((g, a, v))
    return sorted(found)


def aars(repo):
    os.makedirs(f"{OUT}/fetch", exist_ok=True)
    found = graph(repo)
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   f"<type>aarfile</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   f"</exclusion></exclusions></dependency>" for g, a, v in found)
    with open(f"{OUT}/fetch/pom.xml", "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>aars</artifactId>'
                f'<version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    mvn(repo, "-f", f"{OUT}/fetch/pom.xml", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve")
    with open(f"{OUT}/aars.txt", "w") as listing:
        for g, a, v in found:
            base = f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}"
            listing.write(base + ".aar\n")
            if os.path.exists(base + ".jar"):
                continue
            names = set()
            with zipfile.ZipFile(base + ".aar") as aar, zipfile.ZipFile(base + ".jar.tmp", "w") as jar:
                inner = [n for n in aar.namelist() if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]
                for n in inner:
                    with zipfile.ZipFile(aar.open(n)) as part:
                        for e in part.infolist():
                            if e.filename not in names:
                                names.add(e.filename)
                                jar.writestr(e, part.read(e))
            os.replace(base + ".jar.tmp", base + ".jar")


def public_framework():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:(\w+/\w+): flags=0x40000000", dump))


def api29(text, public):
    """Rewrites an AAR's resource XML for Debian's framework-res (API 29)."""
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                  lambda m: m.group(0) if f"attr/{m.group(1)}" in public else "", text)
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if f"attr/{m.group(1)}" in public else "", text)
    text = re.sub(r'\sandroid:(\w+)="[^"]*"',
                  lambda m: m.group(0) if f"attr/{m.group(1)}" in public else "", text)
    literal = {"color": "#FF808080", "dimen": "16dp"}
    return re.sub(r"@android:(color|dimen)/(\w+)",
                  lambda m: m.group(0) if f"{m.group(1)}/{m.group(2)}" in public else literal[m.group(1)], text)


def fields(r_java):
    """(class, name, value) of each int field of an R.java."""
    found, kind = [], None
    for line in open(r_java):
        if m := re.search(r"class (\w+)", line):
            kind = m.group(1)
        elif m := re.search(r"int (\w+) ?= ?(\w+);", line):
            found.append((kind, m.group(1), int(m.group(2), 0)))
    return found


def res(repo):
    public = public_framework()
    lib_res, packages = [], []
    for aar_path in open(f"{OUT}/aars.txt").read().split():
        with zipfile.ZipFile(aar_path) as aar:
            manifest = aar.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([\w.]+)"', manifest).group(1))
            entries = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not entries:
                continue
            target = f"{OUT}/res/{os.path.basename(aar_path)[:-4]}"
            shutil.rmtree(target, ignore_errors=True)
            for n in entries:
                os.makedirs(os.path.dirname(f"{target}/{n}"), exist_ok=True)
                data = aar.read(n)
                if n.endswith(".xml"):
                    data = api29(data.decode(), public).encode()
                open(f"{target}/{n}", "wb").write(data)
            lib_res.append(f"{target}/res")
    gen = f"{OUT}/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-J", gen, "-F", f"{OUT}/resources.ap_", "-S", "src/main/res"]
    for d in lib_res:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted(set(packages) - set(COMMITTED_R)))]
    subprocess.run(cmd, check=True)
    # The committed R classes stay; the app's must agree with what aapt gave each resource.
    ids = {(k, n): v for k, n, v in fields(f"{gen}/au/com/valtetec/iqkradio/R.java")}
    wrong = [f"{k}.{n}" for k, n, v in fields(COMMITTED_R["au.com.valtetec.iqkradio"]) if ids.get((k, n)) != v]
    if wrong:
        sys.exit("aapt gave other ids than R.java: " + ", ".join(wrong))
    for package in COMMITTED_R:
        if os.path.exists(f"{gen}/{package.replace('.', '/')}/R.java"):
            os.remove(f"{gen}/{package.replace('.', '/')}/R.java")
    config = f"{OUT}/test-config/com/android/tools"
    os.makedirs(config, exist_ok=True)
    with open(f"{config}/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.abspath(OUT + '/resources.ap_')}\n"
                "android_custom_package=au.com.valtetec.iqkradio\n")


if __name__ == "__main__":
    {"aars": aars, "res": res}[sys.argv[1]](sys.argv[2])
