#!/bin/bash
# Rebuilds the list of files that don't compile yet (tools/excluded-sources.txt): starts from every
# file of src/main/java and src/test/java in the build, compiles, and leaves out each file that the compiler reports,
# until the rest compiles. The lines above the marker line stay as they are. With --keep it starts
# from the list as it stands (only adding to it), which is faster after a small change.
set -u
cd "$(dirname "$0")/.."
list=tools/excluded-sources.txt
head_of_list() { awk '{print} /^# --- files that do not compile yet/{exit}' "$list"; }
if [ "${1:-}" = "--keep" ]; then shift; else head_of_list > "$list.tmp" && mv "$list.tmp" "$list"; fi
mkdir -p target
for i in $(seq 1 20); do
  if mvn -B -q test-compile "$@" > target/compile.log 2>&1; then
    echo "compiles; $(grep -c '^src/' $list) files left out"; exit 0
  fi
  new=$(grep -E '^\[ERROR\] /.*/target/filtered-(test-)?src/.*\.(kt|java)(: \(|:\[)' target/compile.log \
        | sed -E 's#^\[ERROR\] .*/target/filtered-src/([^:]+):.*#src/main/java/\1#; s#^\[ERROR\] .*/target/filtered-test-src/([^:]+):.*#src/test/java/\1#' | sort -u)
  if [ -z "$new" ]; then echo "the build fails outside the sources:"; tail -30 target/compile.log; exit 1; fi
  { head_of_list; { awk 'f{print} /^# --- files that do not compile yet/{f=1}' "$list"; echo "$new"; } | sort -u; } > "$list.tmp"
  mv "$list.tmp" "$list"
  echo "round $i: $(grep -c '^src/' $list) files left out"
done
exit 1
