#!/usr/bin/env python3
"""Rewrites the README's list of files not yet in the build from tools/not-yet-built.txt (run from the project root)."""
import collections, re
out = collections.defaultdict(list)
for l in open("tools/not-yet-built.txt"):
    f = l.split("#")[0].strip()
    if f:
        d, _, n = f.rpartition("/")
        out[d].append(n)
body = "".join(f"- `{d}/`: {', '.join(sorted(ns))}\n" for d, ns in sorted(out.items()))
total = sum(len(v) for v in out.values())
s = open("README.md").read()
text = f"{total} files, under src/main/java:\n\n" + body if total else "None: every file of src/main/java is in the build.\n"
s = re.sub(r"(<!-- list -->\n).*(<!-- /list -->)", lambda m: m.group(1) + text + m.group(2), s, flags=re.S)
open("README.md", "w").write(s)
