#!/bin/bash
# Stand-in for the desktop level editor of Live Edit (not the editor itself): it connects to the
# port app.sync.SyncClient listens on and sends one level in Level.toString() form and one cursor
# position, as the lines "level <Level.toString()>" and "cursor <x> <y>".
# Usage: stubs/editor/send-level.sh [host] [port]; LEVEL="..." and CURSOR="x y" replace the defaults.
# For a phone, first: adb forward tcp:7331 tcp:7331
# Default level: area (0,0)-(6,4), gradient background 1, player at (1,3) facing right, goal (5,3),
# a floor of seven type 21 pieces on row 4.
LEVEL=${LEVEL:-"1 1 5 0 0 6 4 1 1 0 0 0 0 0 1 3 1 1 5 3 7 21 21 0 4 21 21 1 4 21 21 2 4 21 21 3 4 21 21 4 4 21 21 5 4 21 21 6 4 "}
CURSOR=${CURSOR:-"3 2"}
exec 3<>/dev/tcp/${1:-localhost}/${2:-7331} || exit 1
printf 'level %s\ncursor %s\n' "$LEVEL" "$CURSOR" >&3
exec 3>&-
