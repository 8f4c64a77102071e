#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources from the tables below and the
strings files beside this script (<language>.txt). Run: python3 src/main/data/make_resources.py

Layouts are the ones the loaders in Main read: /db (loadDbTables), /fnt (loadFonts), /outfits
(loadOutfits), /images (loadImagesStep), /audio (loadAudioIndex), the strings files
(readStringOffsets), /$check (runChecks) and levels (loadLevelTiles). Art is placeholder art:
flat coloured shapes, one image per outfit group."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')
LANGUAGES = ['en', 'de', 'es', 'fr', 'it']


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- /db
# Keys fed to dispatchKey: element ids, game actions negated, and the events below.
UP, LEFT, RIGHT, DOWN, FIRE = -1, -2, -5, -6, -8
TIMEOUT, ANYKEY, TALLY_DONE, CHALLENGE_OVER, QUICK_OVER, VERSUS_OVER, CAMPAIGN_OVER, LEVEL_WON, START_TEXT, LOADED = \
    41, 42, 43, 44, 45, 46, 47, 48, 49, 51
# Actions (runAction) and conditions (checkCondition) by number.
A_PREV_LANG, A_NEXT_LANG, A_SELECT_LANG = 3, 4, 5
A_CYCLE, A_SAVE, A_RESET_ALL, A_QUICK, A_TALLY_START, A_COOP, A_CAMPAIGN, A_NEW_CAMPAIGN = 6, 7, 8, 9, 10, 11, 12, 13
A_TALLY_TICK, A_TOGGLE_SOUND, A_LOAD_TICK, A_CHALLENGE, A_VERSUS = 14, 15, 22, 26, 29
A_SAVE_INDEX, A_RESTORE_INDEX, A_PLAY, A_LEAVE_PLAY, A_STOP_ROUND, A_TALLY_SKIP = 31, 32, 37, 40, 43, 45
A_UPGRADE, A_SHOW_START, A_ROUND_TICK, A_SITUATION_SOUND = 39, 30, 48, 38
C_UNLOCK_PENDING, C_GET_MORE, C_NEW_BEST, C_CAMPAIGN_ON, C_VERSUS_OPEN = 1, 2, 3, 6, 5
C_LANGUAGE_MISSING, C_SOUND_ON, C_DEMO_URL, C_CHALLENGE_OPEN, C_SINGLE_CONTROL = 8, 9, 15, 17, 20
NOT = 127


def screen(tick=0, exit=0, entry=0, once=0, redraw=0, task=255, timeout=0, mode=0, slot=0, text=0):
    return [tick | exit << 8 | entry << 16 | once << 24, redraw | task << 8 | timeout << 16,
            mode | slot << 8 | text << 16]


SCREENS = {
    1: screen(timeout=1),                                       # boot: language or splash
    2: screen(),                                                # language list (paintLanguageMenu)
    60: screen(redraw=1, task=2),                               # splash while loadAssets runs
    61: screen(tick=A_LOAD_TICK, redraw=1),                     # loader: strings, images, sound
    3: screen(), 7: screen(), 9: screen(), 19: screen(),        # lists
    4: screen(),                                                # pause menu
    5: screen(mode=1, slot=3, text=5), 29: screen(mode=1, slot=3, text=6),
    64: screen(mode=1, slot=3, text=7),                         # yes/no questions
    8: screen(mode=1, slot=3), 50: screen(mode=1, slot=3),      # Get-More and Demo addresses
    42: screen(mode=1, slot=3),                                 # about
    53: screen(mode=1, slot=2, text=4, redraw=1, timeout=30000),  # credits ticker
    18: screen(mode=1, slot=3), 27: screen(mode=1, slot=3),     # help page
    10: screen(mode=1, slot=3, text=1), 12: screen(mode=1, slot=3, text=2),
    26: screen(mode=1, slot=3, text=3), 52: screen(mode=1, slot=3),
    38: screen(mode=2), 39: screen(mode=2), 43: screen(mode=2), 44: screen(mode=2),
    11: screen(mode=2), 51: screen(mode=2),
    56: screen(mode=2, entry=A_SAVE_INDEX),
    40: screen(mode=1, slot=3), 41: screen(mode=1, slot=3), 45: screen(mode=1, slot=3), 46: screen(mode=1, slot=3),
    63: screen(mode=1, slot=3),                                 # briefing
    13: screen(tick=A_ROUND_TICK, entry=A_PLAY, exit=A_LEAVE_PLAY, once=A_SITUATION_SOUND, redraw=1),
    47: screen(mode=1, slot=3), 48: screen(mode=1, slot=3),
    16: screen(mode=1, slot=0, entry=A_TALLY_START, tick=A_TALLY_TICK, redraw=1),
    23: screen(mode=1, slot=0, entry=A_TALLY_START, tick=A_TALLY_TICK, redraw=1),
    36: screen(mode=1, slot=0, entry=A_TALLY_START, tick=A_TALLY_TICK, redraw=1),
    54: screen(mode=1, slot=0, entry=A_TALLY_START, tick=A_TALLY_TICK, redraw=1),
    17: screen(mode=1, slot=1, entry=A_SAVE), 24: screen(mode=1, slot=1, entry=A_SAVE),
    37: screen(mode=1, slot=1, entry=A_SAVE), 55: screen(mode=1, slot=1, entry=A_SAVE),
}

# Element kinds: 0 left soft key, 1 right soft key, 2 list row, 3 right soft key fallback,
# 4 not key-driven, 5 FIRE and left soft key fallback.
KINDS = [2] * 41
for e, k in {1: 5, 2: 1, 3: 1, 4: 5, 5: 0, 6: 1, 7: 5, 8: 0, 9: 1, 10: 0, 11: 5, 12: 0, 13: 4, 14: 5,
             39: 5, 40: 1}.items():
    KINDS[e] = k

CHAINS = []


def chain(*entries):
    CHAINS.append(entries)
    return 64 + len(CHAINS)


BINDINGS = []


def bind(scr, key, result=0, action=0, cond=0):
    BINDINGS.append((scr, key, cond, action, result))


def lst(scr, rows, back):
    """A list screen: element 7 activates the selected row, 3 goes back."""
    bind(scr, 7, -2)
    bind(scr, 3, back)
    for row in rows:
        bind(scr, *row)


# Boot and language
bind(1, TIMEOUT, chain((C_LANGUAGE_MISSING, 0, 2), (0, 0, 60)))
for key, action in ((UP, A_PREV_LANG), (LEFT, A_PREV_LANG), (DOWN, A_NEXT_LANG), (RIGHT, A_NEXT_LANG)):
    bind(2, key, -3, action)
bind(2, 39, 60, A_SELECT_LANG)
bind(2, 40, -1)
bind(60, LOADED, 61)
bind(61, LOADED, 3)

# Main menu and the menus below it
bind(3, 7, -2)
bind(3, 0, 9)
bind(3, 15, 7)
bind(3, 17, 43)
bind(3, 29, 42)
bind(3, 33, 8, cond=C_GET_MORE)
bind(3, 35, 50, cond=C_DEMO_URL)
bind(3, 36, 53)
bind(3, 38, 29)
# A parent's Back names its screen: a forward move to it records where it was entered from.
lst(7, [(16, 56), (17, 38), (18, -3, A_TOGGLE_SOUND), (19, 39), (20, -3, A_CYCLE, C_SOUND_ON), (21, 5)], back=3)
for s in (8, 50, 42, 40, 41, 45, 46):
    bind(s, 3, -4)
for s in (18, 27, 10, 52, 47, 48):
    bind(s, 4, -4)
bind(12, 4, 3)
bind(26, 4, 7)
bind(53, TIMEOUT, -4)
bind(53, ANYKEY, -4)
# Value pickers: 7 opens the page of the value, 3 goes back.
for picker, page, parent in ((38, 40, 7), (39, 41, 7), (43, 45, 3), (44, 46, 4)):
    bind(picker, 7, page)
    bind(picker, 3, parent)
bind(56, 7, chain((0, A_RESTORE_INDEX, chain((0, A_SAVE, 7)))))
bind(56, 3, 7)
# Questions
bind(29, 1, -1)
bind(29, 2, -4)
bind(5, 1, chain((0, A_RESET_ALL, chain((0, A_SAVE, 26)))))
bind(5, 2, -4)
bind(64, 1, 3, A_STOP_ROUND)
bind(64, 2, -4)

# Play menu, campaign choice, level choice, briefing
campaign = chain((C_CAMPAIGN_ON, 0, 19), (0, 0, 63))
lst(9, [(22, 63, A_QUICK), (23, campaign, A_CAMPAIGN), (24, campaign, A_COOP), (25, 11, A_CHALLENGE),
        (26, 51, A_VERSUS)], back=3)
lst(19, [(27, 63, 0, C_CAMPAIGN_ON), (28, 63, A_NEW_CAMPAIGN)], back=9)
bind(11, 7, chain((C_CHALLENGE_OPEN, 0, 63), (0, 0, 10)))
bind(11, 3, 9)
bind(51, 7, chain((C_VERSUS_OPEN, 0, 63), (0, 0, 52)))
bind(51, 3, 9)
# A round starts: the new round (A_STOP_ROUND), its start text queued, the play screen.
start_round = chain((0, A_SHOW_START, 13))
bind(63, 12, start_round, A_STOP_ROUND)
bind(63, 9, 3)

# Play, pause and the end of a round
bind(13, 5, 4)
bind(13, START_TEXT, 47)   # the play screen hands the start text over; its OK goes back to the round
bind(13, 6, -3, A_UPGRADE, C_SINGLE_CONTROL)
bind(13, QUICK_OVER, 36)
bind(13, CHALLENGE_OVER, 54)
bind(13, VERSUS_OVER, 23)
bind(13, CAMPAIGN_OVER, 36)   # a lost campaign level: the summary with Retry
bind(13, LEVEL_WON, 16)       # a won one: the summary that goes on to the next level
lst(4, [(30, 13), (31, start_round, A_STOP_ROUND), (18, -3, A_TOGGLE_SOUND), (19, 44), (20, -3, A_CYCLE, C_SOUND_ON),
        (37, 64)], back=13)
for tally, summary in ((16, 17), (23, 24), (36, 37), (54, 55)):
    bind(tally, 11, -3, A_TALLY_SKIP)
    bind(tally, TALLY_DONE, summary)
after_round = chain((C_UNLOCK_PENDING, 0, 12), (0, 0, 3))
next_level = chain((C_UNLOCK_PENDING, 0, 12), (C_CAMPAIGN_ON, 0, 63), (0, 0, 3))
bind(17, 14, next_level)
bind(17, 9, after_round)
bind(24, 4, after_round)
for s in (37, 55):
    bind(s, 8, start_round, A_STOP_ROUND)
    bind(s, 9, after_round)


def db():
    tables = []
    t0 = [screen() for _ in range(65)]
    for s, row in SCREENS.items():
        t0[s] = row
    tables.append(([4, 4, 3], t0))
    tables.append(([1], [[k] for k in KINDS]))
    starts, entries = [], []
    for c in CHAINS:
        starts.append([len(entries)])
        entries.extend([[cond | action << 8 | result << 16] for cond, action, result in c])
    tables.append(([2], starts))
    tables.append(([4], entries))
    tables.append(([4, 4], [[(s & 0xFFFF) | key << 16, cond | action << 8 | result << 16]
                            for s, key, cond, action, result in BINDINGS]))
    tables.append(([1], [[-1]] * 231))   # string load masks: every string in every group
    tables.append(([1], [[-1]] * 48))    # outfit load masks
    tables.append(([1], [[-1]] * 7))     # audio load masks
    out = bytearray(b'\0\0\0') + struct.pack('b', len(tables))
    for widths, rows in tables:
        out += struct.pack('b', len(widths)) + bytes(widths) + struct.pack('>H', len(rows))
        for row in rows:
            for w, v in zip(widths, row):
                out += (v & (1 << 8 * w) - 1).to_bytes(w, 'big')
    assert len(out) <= 8167
    return bytes(out)


# ---------------------------------------------------------------- /fnt
# Eight system fonts: (face|style|size, colour). Size bits: 0 medium, 8 small, 16 large; style 1 bold.
FONTS = [(8, 0xFFFFFF), (16 | 1, 0xFFFFFF), (0, 0xCCCCCC), (1, 0xFFDD66), (0, 0xFFFFFF), (0, 0xFFFFFF),
         (1, 0xFFFFFF), (8 | 1, 0xAAAAAA)]


def fnt():
    out = bytearray(b'\0\0\0') + bytes([0, len(FONTS)])
    for packed, rgb in FONTS:
        out += struct.pack('>H', 7) + bytes([0, packed]) + rgb.to_bytes(3, 'big') + bytes([0, 0])
    return bytes(out)


# ---------------------------------------------------------------- art
def png(w, h, pixel):
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def box(w, h, rgb, border=None):
    def pixel(x, y):
        edge = x in (0, w - 1) or y in (0, h - 1)
        return ((border if edge and border is not None else rgb) << 8) | 0xFF
    return png(w, h, pixel)


def dot(w, h, rgb):
    cx, cy = (w - 1) / 2, (h - 1) / 2
    return png(w, h, lambda x, y: (rgb << 8 | 0xFF) if ((x - cx) / (w / 2)) ** 2 + ((y - cy) / (h / 2)) ** 2 <= 1
               else 0)


# Images, one per group: (picture). Outfits: id -> (image, anchor, frames).
IMAGES = [
    box(240, 320, 0x101820),                  # 0 dark frame
    box(240, 320, 0x283848),                  # 1 light frame
    dot(8, 10, 0x3070FF),                     # 2 player 1 units
    dot(8, 10, 0x30C050),                     # 3 player 2 units
    dot(8, 10, 0xE03030),                     # 4 enemy units
    dot(12, 14, 0xB02020),                    # 5 big enemy units
    box(8, 8, 0xFFD040),                      # 6 hero, marks
    dot(6, 6, 0x806040),                      # 7 debris, impact
    box(46, 16, 0x4A7A3A, 0x3A5A2A),          # 8 ground tile
    box(46, 8, 0x5A4A30, 0x3A3020),           # 9 wall
    dot(6, 4, 0x5E8E4E),                      # 10 decoration
    box(11, 11, 0xFFFFFF, 0x3070FF),          # 11 cursor of player 1
    box(11, 11, 0xFFFFFF, 0x30C050),          # 12 cursor of player 2
    box(4, 4, 0xFFFFFF),                      # 13 facing marker
    png(20, 20, lambda x, y: 0x20203040),     # 14 flash tile
    dot(10, 6, 0x700000),                     # 15 blood
    box(40, 40, 0x888888, 0xCCCCCC),          # 16 building
]
CENTRE, BOTTOM_CENTRE = 3, 0x21
OUTFITS = {8: (0, 0)}
OUTFITS.update({11: (3, BOTTOM_CENTRE), 12: (2, BOTTOM_CENTRE)})
OUTFITS.update({12 + t: (4, BOTTOM_CENTRE) for t in range(1, 6)})
OUTFITS.update({18: (5, BOTTOM_CENTRE), 19: (5, BOTTOM_CENTRE)})
OUTFITS.update({20: (16, BOTTOM_CENTRE), 21: (6, CENTRE), 22: (7, CENTRE), 23: (7, CENTRE), 24: (16, BOTTOM_CENTRE),
                25: (16, BOTTOM_CENTRE), 26: (16, BOTTOM_CENTRE), 27: (16, BOTTOM_CENTRE), 28: (14, 0), 29: (15, CENTRE),
                30: (7, CENTRE), 31: (6, CENTRE), 32: (6, CENTRE), 39: (5, BOTTOM_CENTRE), 40: (11, CENTRE),
                41: (12, CENTRE), 42: (13, CENTRE)})
OUTFITS.update({33 + o: (8, 0) for o in range(3)})
OUTFITS.update({36 + o: (9, 0) for o in range(3)})
OUTFITS.update({43 + o: (10, CENTRE) for o in range(3)})
FRAMES = 64


def outfits():
    out = bytearray(b'\0\0\0') + struct.pack('>H', len(OUTFITS) + 1)
    for oid, (image, anchor) in sorted(OUTFITS.items()):
        # config: anchor, delay 1 (the time passed is the frame), dx, dy, untiled, frame count
        out += struct.pack('>HH', oid, 7) + bytes([anchor, 1, 0, 0, 0, 0, 0])
        out += struct.pack('>H', FRAMES) + struct.pack('>H', image) * FRAMES
    # outfit 46 has no frames: drawFallbackSprite draws its four level bars in a 20x16 box
    out += struct.pack('>HH', 46, 7) + bytes([0, 1, 0, 0, 20, 16, 0]) + struct.pack('>H', 0)
    out += struct.pack('>H', 0)   # no sequences
    out += struct.pack('>H', len(IMAGES))
    for i in range(len(IMAGES)):
        out += bytes([0, 0, 0]) + struct.pack('>H', i)   # each image its own group
    return bytes(out)


def images():
    out = bytearray(5)
    for data in IMAGES:
        assert len(data) <= 8167
        out += bytes([0]) + struct.pack('>H', len(data)) + data
    return bytes(out)


# ---------------------------------------------------------------- strings
def strings(lang):
    entries = {}
    with open(os.path.join(HERE, lang + '.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            sid, text = line.split('\t', 1)
            entries[int(sid)] = text
    out = bytearray(b'\0\0\0') + struct.pack('>H', len(entries))
    for sid in sorted(entries):
        utf = entries[sid].encode('utf-8')   # modified UTF-8 equals UTF-8 here: no NUL, no 4-byte chars
        payload = struct.pack('>H', len(utf)) + utf
        out += struct.pack('>HH', sid, len(payload)) + payload
    return bytes(out)


# ---------------------------------------------------------------- /audio
# One MIDI tune per situation of a round (playSituationSound(roundSituation)): (looping, music, notes). A note is
# (key, sixteenths); key 0 is a rest.
TUNES = [
    (False, False, [(72, 1), (76, 1), (79, 2)]),
    (False, True, [(60, 2), (64, 2), (67, 2), (72, 4)]),
    (True, True, [(57, 2), (60, 2), (64, 2), (60, 2), (55, 2), (59, 2), (62, 2), (59, 2)]),
    (True, True, [(62, 1), (0, 1), (62, 1), (65, 1), (69, 4), (67, 2), (65, 2)]),
    (True, True, [(52, 4), (55, 4), (51, 4), (0, 4)]),
    (False, False, [(84, 1), (79, 1)]),
    (True, True, [(64, 2), (67, 2), (71, 2), (67, 2)]),
]


def midi(notes):
    def var(n):
        out = [n & 0x7F]
        while n > 127:
            n >>= 7
            out.insert(0, n & 0x7F | 0x80)
        return bytes(out)
    track = bytearray(b'\0\xff\x51\x03\x07\xa1\x20\0\xc0\x30')   # 120 bpm, strings
    rest = 0
    for key, length in notes:
        if key == 0:
            rest += length * 120
            continue
        track += var(rest) + bytes([0x90, key, 90]) + var(length * 120) + bytes([0x80, key, 0])
        rest = 0
    track += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + bytes(track)


def audio():
    out = bytearray(b'\0\0\0') + bytes([len(TUNES)])
    for looping, music, notes in TUNES:
        data = midi(notes)
        out += bytes([1, 1 if looping else 0, 1 if music else 0, 0xFF]) + struct.pack('>H', len(data)) + data
    return bytes(out)


# ---------------------------------------------------------------- /$check
# What the *787# check measures: (ids, width limit in pixels, font, wrapped). Soft-key labels
# share the footer, list rows and items fill the panel, pager texts wrap in the pager rectangle.
CHECKS = [([1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14], 110, 4, False),
          ([0] + list(range(15, 32)) + list(range(33, 42)) + [63, 64, 65, 66, 71, 72] + list(range(112, 124)), 230, 6, False),
          (list(range(93, 94)) + list(range(124, 130)), 214, 1, False),
          ([42, 47, 48, 49, 50, 51, 52, 53, 59, 67, 68, 69, 70, 73, 74] + list(range(130, 148)) + [154, 155, 156], 214, 5, True)]


def check():
    out = bytearray()
    for ids, width, font, wrapped in CHECKS:
        for sid in ids:
            out += struct.pack('>hHBB', sid, width, font, 1 if wrapped else 0)
    return bytes(out + struct.pack('>h', -1))


# ---------------------------------------------------------------- levels
# Chunk n is level n (5 quick game, 6-11 campaign, 12-17 co-op campaign, 18-23 challenge, 24-29
# versus): 38 rows x 7 columns of tiles (frame << 4 | height, 15 = no tile), then the script that
# LevelMap.readScript reads. A group: (time s, side, team type, AI mode, unit type, units, x %, y %,
# command or -1). Unit types: 0 soldier, 1-4 and 7 fighters, 5 flyer, 6 bomb.
def tiles(seed, hill, holes=()):
    out = bytearray()
    for row in range(38):
        for col in range(7):
            height = max(0, hill - abs(col - 3) - abs(row - 19) // 5)
            out.append(15 if (row, col) in holes else ((row + col * 2 + seed) % 3) << 4 | height)
    return bytes(out)


def script(groups, buildings=(), flags=0, period=0, rain=0, drops=(0, 0)):
    out = bytes([flags, period, rain, drops[0], drops[1], len(buildings)])
    for b in buildings:
        out += bytes(b)
    out += bytes([len(groups)])
    for g in groups:
        out += struct.pack('9b', *g)
    return out


P1, P2 = (0, 0, 1, 0, 0), (0, 1, 1, 0, 0)          # time, side, column, AI, soldiers
CAMPAIGN = [
    (dict(), [(0, 2, 0, 0, 1, 6, 50, 20, -1), (20, 2, 0, 0, 1, 6, 30, 15, 0)]),
    (dict(), [(0, 2, 0, 0, 1, 8, 30, 20, -1), (0, 2, 0, 2, 2, 6, 70, 20, -1), (25, 2, 0, 0, 3, 8, 50, 10, 1)]),
    (dict(rain=40), [(0, 2, 0, 0, 2, 8, 25, 20, -1), (0, 2, 0, 0, 3, 8, 75, 20, -1), (20, 2, 0, 0, 5, 4, 50, 10, -1),
                     (40, 2, 0, 0, 1, 10, 50, 15, 4)]),
    (dict(buildings=[(3, 0, 6, 50, 50)]), [(0, 2, 0, 0, 3, 10, 20, 15, -1), (0, 2, 0, 0, 4, 10, 80, 15, -1),
                                           (30, 2, 0, 2, 6, 1, 50, 10, -1)]),
    (dict(drops=(15, 30)), [(0, 2, 0, 0, 4, 12, 50, 15, -1), (20, 2, 3, 0, 2, 12, 20, 20, 5), (40, 2, 0, 2, 7, 6, 80, 20, -1)]),
    (dict(rain=100, buildings=[(2, 20, 4, 30, 45), (2, 20, 4, 70, 45)]),
     [(0, 2, 0, 0, 7, 12, 50, 15, -1), (0, 2, 2, 0, 4, 8, 50, 30, -1), (30, 2, 0, 0, 3, 12, 20, 15, 2),
      (50, 2, 0, 2, 6, 2, 80, 15, -1)]),
]
CHALLENGE = [
    (dict(), [(0, 2, 0, 2, 1, 10, 50, 15, -1), (10, 2, 0, 2, 1, 10, 20, 15, -1), (20, 2, 0, 2, 1, 10, 80, 15, 4),
              (30, 2, 0, 2, 2, 10, 50, 10, -1), (45, 2, 0, 2, 3, 12, 50, 15, 5)]),
    (dict(buildings=[(1, 0, 10, 50, 40)]), [(0, 2, 2, 0, 4, 12, 50, 20, -1), (15, 2, 0, 0, 3, 12, 20, 20, 0),
                                            (30, 2, 0, 0, 3, 12, 80, 20, 1)]),
    (dict(rain=60), [(0, 2, 0, 0, 2, 14, 30, 15, -1), (0, 2, 0, 0, 2, 14, 70, 15, -1), (25, 2, 0, 0, 5, 6, 50, 10, 2)]),
    (dict(drops=(10, 20)), [(0, 2, 0, 2, 7, 8, 20, 20, -1), (0, 2, 0, 2, 7, 8, 80, 20, -1), (30, 2, 0, 0, 4, 12, 50, 10, 4)]),
    (dict(buildings=[(3, 0, 8, 30, 50), (3, 0, 8, 70, 50)]), [(0, 2, 0, 0, 3, 16, 50, 15, -1), (20, 2, 0, 0, 6, 2, 50, 10, -1),
                                                              (40, 2, 0, 0, 7, 10, 50, 15, 5)]),
    (dict(rain=120, drops=(10, 25)), [(0, 2, 0, 0, 7, 14, 50, 15, -1), (15, 2, 0, 2, 4, 14, 20, 15, 0),
                                      (30, 2, 0, 2, 4, 14, 80, 15, 1), (45, 2, 0, 0, 6, 3, 50, 10, 2)]),
]
VERSUS = [dict(), dict(buildings=[(2, 20, 4, 50, 50)]), dict(rain=50), dict(buildings=[(3, 0, 6, 50, 50)]),
          dict(buildings=[(2, 20, 4, 25, 50), (2, 20, 4, 75, 50)]), dict(rain=90, drops=(15, 30))]


def levels():
    chunks = [b''] * 5
    chunks.append(tiles(0, 1) + script([P1 + (12, 50, 85, -1), (0, 2, 0, 0, 1, 8, 50, 20, -1), (15, 2, 0, 0, 2, 8, 15, 15, -1),
                                        (30, 2, 0, 0, 1, 10, 85, 15, 4)], period=40, drops=(20, 40)))
    for stage, (extra, enemies) in enumerate(CAMPAIGN):
        chunks.append(tiles(stage, stage % 3) + script([P1 + (10 + stage, 50, 85, -1)] + enemies, **extra))
    for stage, (extra, enemies) in enumerate(CAMPAIGN):
        chunks.append(tiles(stage, stage % 3) + script([P1 + (8 + stage, 35, 85, -1), P2 + (8 + stage, 65, 85, -1)]
                                                       + enemies, **extra))
    for n, (extra, enemies) in enumerate(CHALLENGE):
        chunks.append(tiles(n + 1, 2 - n % 3) + script([P1 + (14, 50, 85, -1)] + enemies, **extra))
    for n, extra in enumerate(VERSUS):
        chunks.append(tiles(n, n % 3) + script([P1 + (14, 50, 85, -1), P2 + (14, 50, 15, -1)], flags=1, **extra))
    out = bytearray()
    for c in chunks:
        out += struct.pack('>H', len(c)) + c if c else struct.pack('>H', 1) + b'\0'
    return bytes(out + struct.pack('>H', 0))


def main():
    write('db', db())
    write('fnt', fnt())
    write('outfits', outfits())
    write('images', images())
    write('audio', audio())
    write('$check', check())
    write('levels', levels())
    write('splash.png', box(240, 320, 0x000000))
    write('splash.png2', box(240, 320, 0x000000))
    for lang in LANGUAGES:
        if os.path.exists(os.path.join(HERE, lang + '.txt')):
            write(lang, strings(lang))


if __name__ == '__main__':
    main()
