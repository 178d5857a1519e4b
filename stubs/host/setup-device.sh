#!/bin/bash
# Stands in for the part of an Android device the app reaches by absolute path (run as root by
# .ci/run): /system/bin/chmod, which StartActivity runs on the ffmpeg asset it copies into the
# app's data folder.
set -euo pipefail
if [ ! -e /system/bin/chmod ]; then
  mkdir -p /system/bin
  ln -s /bin/chmod /system/bin/chmod
fi
