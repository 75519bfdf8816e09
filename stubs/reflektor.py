#!/usr/bin/env python3
"""Reflector stand-in, for trying the app on this machine; not the real reflector server.

Listens on 127.0.0.1:PORT (UDP), learns each client from its packets (its address, and its
channel from the header's channel byte) and relays every voice packet (type 1) unchanged to the
other clients on the same channel. The 28-byte header is the one Reflektor.kopf writes:
"AISR", version 1, type at 5, channel at 6, ..., callsign at 18-26.
Usage: python3 stubs/reflektor.py [PORT]   (default 41000)
"""
import socket
import sys

KOPF = 28


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 41000
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))
    kanal = {}  # client address -> channel
    print(f"reflector stand-in on 127.0.0.1:{port}", flush=True)
    while True:
        paket, adresse = sock.recvfrom(2048)
        if len(paket) < KOPF or paket[:4] != b"AISR":
            continue
        typ, ch = paket[5], paket[6]
        if kanal.get(adresse) != ch:
            ruf = paket[18:27].rstrip(b"\0 ").decode("ascii", "replace")
            print(f"client {adresse[0]}:{adresse[1]} {ruf} on channel {ch}", flush=True)
            kanal[adresse] = ch
        if typ == 1:
            for andere, c in kanal.items():
                if andere != adresse and c == ch:
                    sock.sendto(paket, andere)


if __name__ == "__main__":
    main()
