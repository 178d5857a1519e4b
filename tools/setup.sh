#!/bin/bash
# One-time machine setup (root): Debian's aapt, the framework-res.apk it links against,
# and ffmpeg, which the app's ffmpeg stand-in (stubs/assets/ffmpeg) hands on to.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v ffmpeg >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res ffmpeg
fi
