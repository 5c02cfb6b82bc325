#!/usr/bin/env python3
"""Prepares the Android parts that Maven can't: run by the pom in generate-sources.

1. Copies src/main/java into target/filtered-src and src/test/java into target/filtered-test-src,
   less the files named in tools/excluded-sources.txt (the files that don't compile yet).
2. Extracts the classes of every AAR on the class path (target/classpath.txt, written by
   dependency:build-classpath) into target/classes (test AARs into target/test-classes), each
   Kotlin module file under a name of its own; keeps each AAR's res/ folder.
3. Runs Debian's aapt on the app's manifest and resources and the AARs' resources: R.java for
   the app, for com.lorrerio.restlibrary and for each library package, and the resources APK that
   Robolectric reads (named in com/android/tools/test_config.properties on the test class path).
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
APP_PACKAGE = 'com.lorrerio.attivitapp_tablet'
OWN_PACKAGES = ['com.lorrerio.restlibrary']
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Qualifiers newer than the API level that Debian's aapt knows are left out of the merge.
AAPT_API = 29
TEST_AARS = ('androidx.test', 'espresso')


def filtered_sources(kind='main', out='filtered-src'):
    src = os.path.join(ROOT, 'src', kind, 'java')
    dst = os.path.join(TARGET, out)
    excluded = set()
    with open(os.path.join(ROOT, 'tools', 'excluded-sources.txt')) as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if line:
                excluded.add(os.path.normpath(line))
    shutil.rmtree(dst, ignore_errors=True)
    for folder, _, files in os.walk(src):
        for name in files:
            path = os.path.join(folder, name)
            rel = os.path.relpath(path, ROOT)
            if os.path.normpath(rel) in excluded:
                continue
            out = os.path.join(dst, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copy2(path, out)


def extract_aars():
    with open(os.path.join(TARGET, 'classpath.txt')) as f:
        entries = [e for e in f.read().strip().split(os.pathsep) if e.endswith('.aar')]
    res_dirs, packages = [], []
    stamp_dir = os.path.join(TARGET, 'aar')
    os.makedirs(stamp_dir, exist_ok=True)
    for aar in sorted(entries):
        name = os.path.basename(aar)[:-4]
        test = any(t in aar for t in TEST_AARS)
        out = os.path.join(TARGET, 'test-classes' if test else 'classes')
        unpacked = os.path.join(stamp_dir, name)
        with zipfile.ZipFile(aar) as z:
            if not os.path.isdir(unpacked):
                z.extractall(unpacked)
            manifest = z.read('AndroidManifest.xml').decode('utf-8', 'replace')
        package = re.search(r'package="([^"]+)"', manifest)
        jars = [os.path.join(unpacked, 'classes.jar')]
        libs = os.path.join(unpacked, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if not os.path.isfile(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    if info.is_dir():
                        continue
                    target_name = info.filename
                    if target_name.endswith('.kotlin_module'):
                        target_name = 'META-INF/%s-%s' % (name, os.path.basename(target_name))
                    dest = os.path.join(out, target_name)
                    if os.path.exists(dest):
                        continue
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with z.open(info) as src, open(dest, 'wb') as dst:
                        shutil.copyfileobj(src, dst)
        res = os.path.join(unpacked, 'res')
        if package and os.path.isdir(res) and os.listdir(res) and not test:
            res_dirs.append(filtered_res(res, name))
        if package and not test and reads_own_r(jars, package.group(1)):
            packages.append(package.group(1))
    return res_dirs, packages


def reads_own_r(jars, package):
    """Whether a library's classes use its own R class (only those get one)."""
    needle = (package.replace('.', '/') + '/R$').encode()
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for info in z.infolist():
                if info.filename.endswith('.class') and needle in z.read(info):
                    return True
    return False


def filtered_res(res, name):
    """A copy of an AAR's res/ without the folders that need a newer API than aapt knows."""
    out = os.path.join(TARGET, 'aar-res', name)
    if os.path.isdir(out):
        return out
    for folder in os.listdir(res):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) > AAPT_API:
            continue
        shutil.copytree(os.path.join(res, folder), os.path.join(out, folder))
    os.makedirs(out, exist_ok=True)
    sanitize(out)
    return out


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True,
                          text=True).stdout
    return set(re.findall(r'android:attr/([A-Za-z0-9_]+)', dump))


FRAMEWORK_ATTRS = []


def sanitize(res):
    """Rewrites the few forms of newer resource XML that Debian's aapt doesn't read."""
    if not FRAMEWORK_ATTRS:
        FRAMEWORK_ATTRS.append(framework_attrs())
    known = FRAMEWORK_ATTRS[0]
    files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
    macros = {}
    for path in files:
        text = open(path, encoding='utf-8').read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()
    for path in files:
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        new = re.sub(r'<attr format="[^"]+" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+)%</dimen>',
                     lambda m: '<item name="%s" type="dimen" format="float">%s</item>'
                     % (m.group(1), float(m.group(2)) / 100), new)
        # Attributes of newer Android versions than aapt knows
        new = re.sub(r'\s*<attr name="android:([A-Za-z0-9_]+)"\s*/>',
                     lambda m: m.group(0) if m.group(1) in known else '', new)
        new = re.sub(r'\s*<item name="android:([A-Za-z0-9_]+)">[^<]*</item>',
                     lambda m: m.group(0) if m.group(1) in known else '', new)
        new = re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                     lambda m: m.group(0) if m.group(1) in known else '', new)
        if os.sep + 'values' not in path:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def run_aapt(res_dirs, packages):
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'resources.ap_')
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    extra = [p for p in dict.fromkeys(OWN_PACKAGES + packages) if p != APP_PACKAGE]
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK, '-J', gen, '-F', apk,
           '--extra-packages', ':'.join(extra)]
    app_res = os.path.join(ROOT, 'src', 'main', 'res')
    if os.path.isdir(app_res):
        cmd += ['-S', app_res]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)
    alias_dropped_framework_attrs(gen)
    # coil3/core/R.java is one of the project's files: it keeps its own value.
    coil = os.path.join(gen, 'coil3', 'core', 'R.java')
    if os.path.exists(coil):
        os.remove(coil)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)
        if os.path.isdir(assets):
            f.write('android_merged_assets=%s\n' % assets)


def alias_dropped_framework_attrs(gen):
    """A styleable's newer framework attribute that sanitize dropped (aapt doesn't know it) keeps
    its R field, at the index of the library's own attribute of the same name: androidx.core reads
    ColorStateListItem_android_lStar beside ColorStateListItem_lStar whenever a colour list (a
    Snackbar's button) is inflated."""
    for path in (os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f == 'R.java'):
        text = open(path, encoding='utf-8').read()
        extra = ''.join('        public static final int %s_android_lStar = %s;\n' % (m.group(1), m.group(2))
                        for m in re.finditer(r'public static final int (\w+)_lStar = (\d+);', text)
                        if '%s_android_lStar' % m.group(1) not in text)
        if extra:
            i = text.rindex('public static final int', 0, text.index('_lStar = '))
            text = text[:i] + extra.lstrip() + '        ' + text[i:]
            open(path, 'w', encoding='utf-8').write(text)


def clean_own_classes():
    """Drops the project's classes of earlier builds, so that a file left out of this build can't
    leave a stale class behind for others to compile against."""
    own = [('classes', 'com/lorrerio'), ('classes', 'com/topjohnwu'), ('classes', 'io/realm'),
           ('classes', 'okio'), ('test-classes', 'com/lorrerio'), ('test-classes', 'stubs'),
           ('test-classes', 'start')]
    for folder, package in own:
        shutil.rmtree(os.path.join(TARGET, folder, package), ignore_errors=True)


def main():
    clean_own_classes()
    filtered_sources()
    filtered_sources('test', 'filtered-test-src')
    res_dirs, packages = extract_aars()
    run_aapt(res_dirs, packages)


if __name__ == '__main__':
    sys.exit(main())
