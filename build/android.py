#!/usr/bin/env python3
"""Build steps Maven has no plugin for: unpacking AARs and compiling resources with Debian's aapt.

  android.py unpack LIBRARY_DIR UNPACKED_DIR CLASSES_DIR
      unzips each AAR into UNPACKED_DIR/<name>, and its classes.jar and libs/*.jar, and each plain
      jar, into CLASSES_DIR, with the support library names of pre-AndroidX classes made AndroidX
  android.py resources APP_DIR UNPACKED_DIR OUT_DIR
      runs aapt over the app's and the AARs' resources: R.java into OUT_DIR/r, the resource apk
      OUT_DIR/resources.ap_, and Robolectric's test_config.properties into OUT_DIR/test-config
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

# ViewPropertyObjectAnimator was built against the support library: as Gradle's Jetifier does, the
# names it uses are rewritten in the class files' constant pools to their AndroidX classes.
JETIFIED = [(b"android/support/v4/util/", b"androidx/collection/"),
            (b"android/support/v4/view/ViewCompat", b"androidx/core/view/ViewCompat"),
            (b"android/support/percent/", b"androidx/percentlayout/widget/")]
CONSTANT_SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4,
                  18: 4, 19: 2, 20: 2}


def jetify(data):
    if b"android/support/" not in data:
        return data
    out, pos, index = bytearray(data[:10]), 10, 1
    while index < int.from_bytes(data[8:10], "big"):
        tag = data[pos]
        if tag == 1:
            end = pos + 3 + int.from_bytes(data[pos + 1:pos + 3], "big")
            text = data[pos + 3:end]
            for old, new in JETIFIED:
                text = text.replace(old, new)
            out += b"\x01" + len(text).to_bytes(2, "big") + text
        else:
            end = pos + 1 + CONSTANT_SIZES[tag]
            out += data[pos:end]
        pos = end
        index += 2 if tag in (5, 6) else 1
    return bytes(out + data[pos:])


def unpack(library_dir, unpacked_dir, classes_dir):
    stamp = os.path.join(unpacked_dir, ".done")
    libraries = sorted(glob.glob(os.path.join(library_dir, "*")))
    if os.path.exists(stamp) and all(os.path.getmtime(l) <= os.path.getmtime(stamp) for l in libraries + [__file__]):
        return
    services = {}
    for library in libraries:
        jars = [library]
        if library.endswith(".aar"):
            target = os.path.join(unpacked_dir, os.path.basename(library)[:-4])
            shutil.rmtree(target, ignore_errors=True)
            with zipfile.ZipFile(library) as z:
                z.extractall(target)
            jars = [os.path.join(target, "classes.jar")] + glob.glob(os.path.join(target, "libs", "*.jar"))
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith("/") or entry == "META-INF/MANIFEST.MF":
                        continue
                    data = z.read(entry)
                    if entry.startswith("META-INF/services/"):
                        services.setdefault(entry, []).append(data.decode())
                        continue
                    path = os.path.join(classes_dir, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(jetify(data) if entry.endswith(".class") else data)
    for entry, parts in services.items():
        path = os.path.join(classes_dir, entry)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("\n".join(p.strip() for p in parts) + "\n")
    open(stamp, "w").close()


def fixed_copy(src, dst):
    """Copies a library's res dir, rewriting the three forms that aapt 1 rejects."""
    ids = set()
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            out = os.path.join(dst, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", text)
            ids.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', text))
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)
    return ids


def resources(app_dir, unpacked_dir, out_dir):
    res_dirs = [os.path.join(app_dir, "src", "main", "res")]
    packages = []
    ids = set()
    for lib in sorted(glob.glob(os.path.join(unpacked_dir, "*"))):
        manifest = os.path.join(lib, "AndroidManifest.xml")
        if os.path.exists(manifest):
            package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
            if package not in packages:
                packages.append(package)
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            copy = os.path.join(out_dir, "res-libs", os.path.basename(lib))
            shutil.rmtree(copy, ignore_errors=True)
            ids |= fixed_copy(res, copy)
            res_dirs.append(copy)
    for path in glob.glob(os.path.join(res_dirs[0], "**", "*.xml"), recursive=True):
        ids.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', open(path, encoding="utf-8").read()))
    ids_dir = os.path.join(out_dir, "res-ids")
    os.makedirs(os.path.join(ids_dir, "values"), exist_ok=True)
    with open(os.path.join(ids_dir, "values", "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")
    res_dirs.append(ids_dir)

    gen = os.path.join(out_dir, "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(app_dir, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(out_dir, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(p for p in packages if p != "com.symebex.bilimland")]
    subprocess.run(command, check=True)

    assets = os.path.join(out_dir, "assets")
    os.makedirs(assets, exist_ok=True)
    config = os.path.join(out_dir, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=com.symebex.bilimland\n" % (manifest, apk, assets))


if __name__ == "__main__":
    {"unpack": unpack, "resources": resources}[sys.argv[1]](*[os.path.abspath(a) for a in sys.argv[2:]])
