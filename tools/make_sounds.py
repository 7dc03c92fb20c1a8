#!/usr/bin/env python3
"""Writes the stand-in sound files src/main/resources/snd<id>.wav read by GameCore.loadSounds.

Each is a 0.2 s near-silent tone (PCM WAV, 8 kHz, 8-bit unsigned, mono), one per sound id the
game plays. Run from anywhere: python3 tools/make_sounds.py
"""
import math
import os
import wave

IDS = [0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 14, 16, 18, 20]
RATE = 8000
SAMPLES = 1600  # 0.2 s
AMPLITUDE = 2   # of 127: near silence

out_dir = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
for sid in IDS:
    freq = 220 + 20 * sid
    data = bytes(128 + int(round(AMPLITUDE * math.sin(2 * math.pi * freq * i / RATE)))
                 for i in range(SAMPLES))
    with wave.open(os.path.join(out_dir, "snd%d.wav" % sid), "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(data)
