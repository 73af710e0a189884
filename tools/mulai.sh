#!/usr/bin/env bash
# The start: runs Selancar under Robolectric the way its host runs it and prints what the screen shows.
# Usage: tools/mulai.sh [Layar] [data] [detik]
#   Layar  Utama (the launcher, default), Musik, DaftarUnduhan, SedangDiputar or PemutarVideo
#   data   a URI the screen opens (an http(s) address for Utama, a file:// audio or video file)
#   detik  how long the main looper runs before the screen is printed (default 3)
# MULAI_PRO=http://127.0.0.1:PORT points Selancar Pro at the licence-server stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
export MULAI_LAYAR=${1:-} MULAI_DATA=${2:-} MULAI_DETIK=${3:-3}
exec mvn -B -ntp test -Dtest=Mulai -Dsurefire.failIfNoSpecifiedTests=false
