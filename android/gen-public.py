#!/usr/bin/env python3
"""Pins the app's resources to the ids of the committed R.java.

  gen-public.py R.java RES_DIR > public.xml   one <public> per R.java field that RES_DIR defines
  gen-public.py --check R.java AAPT_R.java    exit 1 if aapt gave any of them another id

R.java field names have '.' turned into '_' (style Theme.PrinoLio -> Theme_PrinoLio), so the
real name is looked up among the names RES_DIR defines. aapt v1 refuses a <public> for a
resource nobody defines, so fields without a resource yet are skipped (and counted).
"""
import os, re, sys
import xml.etree.ElementTree as ET


def r_ids(path):
    """{(type, field): id} from an R.java, decimal (committed) or hex (aapt)."""
    ids, typ = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            typ = m.group(1)
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m:
            ids[typ, m.group(1)] = int(m.group(2), 0)
    return ids


def res_names(res):
    """{(type, name)} defined in a res/ folder: values entries, files, and @+id/ in any xml."""
    names = set()
    for d in os.listdir(res):
        kind = d.split('-')[0]
        for f in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, f)
            text = open(path, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
            if kind == 'values':
                for el in ET.fromstring(text):
                    typ = el.get('type') if el.tag == 'item' else {
                        'string-array': 'array', 'integer-array': 'array'}.get(el.tag, el.tag)
                    if el.get('name') and typ != 'declare-styleable':
                        names.add((typ, el.get('name')))
            else:
                names.add((kind, f.split('.')[0]))
            names.update(('id', n) for n in re.findall(r'@\+id/([\w.]+)', text))
    return names


if sys.argv[1] == '--check':
    want, got = r_ids(sys.argv[2]), r_ids(sys.argv[3])
    bad = [f'{t}/{n}: R.java 0x{want[t, n]:08x}, aapt 0x{got[t, n]:08x}'
           for (t, n) in want if (t, n) in got and got[t, n] != want[t, n]]
    print('\n'.join(bad) or f'aapt ids match R.java for {sum(k in got for k in want)} resources',
          file=sys.stderr)
    sys.exit(1 if bad else 0)

ids, defined = r_ids(sys.argv[1]), res_names(sys.argv[2])
by_field = {(t, n.replace('.', '_')): n for (t, n) in defined}
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for (t, field), i in sorted(ids.items(), key=lambda kv: kv[1]):
    if t == 'id':  # every R.java id is defined here: aapt v1 fixes public ids before it reads @+id/
        by_field.setdefault((t, field), field)
        print(f'    <item type="id" name="{field}" />')
    if (t, field) in by_field:
        print(f'    <public type="{t}" name="{by_field[t, field]}" id="0x{i:08x}" />')
print('</resources>')
print(f'public.xml: {sum(k in by_field for k in ids)} of {len(ids)} R.java ids pinned '
      f'(the rest have no resource in {sys.argv[2]} yet)', file=sys.stderr)
