"""Copies the libraries' res/ folders into target/libres/ in the forms Debian's aapt (aapt1) reads:
<id name=".."/> becomes <item type="id" name=".."/>, a layout's @id/ may come before its @+id/,
folders for API 31 and later (framework names the API-29 framework lacks) stay out, <macro> values are put where @macro/ names them,
a percentage dimen is a fraction item,
an android: attribute takes no format, and an attribute a declare-styleable lists twice is listed once."""
import os, re, shutil, sys

src, dst = sys.argv[1], sys.argv[2]
MACRO = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)
for lib in sorted(os.listdir(src)):
    res = os.path.join(src, lib, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    out = os.path.join(dst, lib)
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out, ignore=lambda d, names: [n for n in names if re.search(r'-v(3[1-9]|[4-9]\d)\b', n)])
    texts = {}
    for root, _, files in os.walk(out):
        for f in files:
            if f.endswith('.xml'):
                p = os.path.join(root, f)
                texts[p] = open(p, encoding='utf-8').read()
    macros = {}
    for p, t in texts.items():
        macros.update(dict(MACRO.findall(t)))
        texts[p] = MACRO.sub('', t)
    def expand(v, depth=0):
        return re.sub(r'@macro/([\w.]+)', lambda m: expand(macros[m.group(1)].strip(), depth + 1), v)
    for p, t in texts.items():
        if macros:
            t = expand(t)
        if os.sep + 'layout' in p:
            t = t.replace('"@id/', '"@+id/')
        t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        def dedupe(m):
            seen, lines = set(), []
            for line in m.group(0).split('\n'):
                a = re.search(r'<attr (?:format="[^"]*" )?name="(android:[^"]+|[^"]+)"\s*/>', line)
                if a and a.group(1) in seen:
                    continue
                if a:
                    seen.add(a.group(1))
                lines.append(line)
            return '\n'.join(lines)
        t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t, flags=re.S)
        open(p, 'w', encoding='utf-8').write(t)
