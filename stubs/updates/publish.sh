#!/bin/sh
# A stand-in download page for the updater: publishes VERSION in DIR as the package for each
# platform (package.txt with the version), version.json naming them with their SHA-256, and
# version.json.sig, the manifest's signature by KEY (an EC P-256 private key, PEM) in the form
# UpdateSignature checks: base64 of the DER SHA256withECDSA signature over version.json's bytes.
# Serve DIR on this machine only: python3 -m http.server --bind 127.0.0.1 --directory DIR 8000
#
# Usage: stubs/updates/publish.sh VERSION KEY.pem DIR
set -eu
[ $# -eq 3 ] || { echo "usage: $0 VERSION KEY.pem DIR" >&2; exit 2; }
version=$1 key=$2 dir=$3
here=$(dirname "$0")
mkdir -p "$dir"
entries=""
for pair in windows:msi macos:dmg linux:deb; do
  platform=${pair%%:*} file="MeldeRia-$version.${pair#*:}"
  { cat "$here/package.txt"; echo "$version"; } > "$dir/$file"
  sum=$(sha256sum "$dir/$file" | cut -d' ' -f1)
  entries="$entries${entries:+,}
    \"$platform\": {\"downloadUrl\": \"$file\", \"sha256\": \"$sum\"}"
done
printf '{\n  "version": "%s",\n  "pageUrl": "./",\n  "platforms": {%s\n  }\n}\n' "$version" "$entries" > "$dir/version.json"
openssl dgst -sha256 -sign "$key" "$dir/version.json" | base64 -w0 > "$dir/version.json.sig"
echo "published $version in $dir"
