#!/usr/bin/env python3
"""Phone stand-in: a plain replacement for the phone on a serial port, for flashing.

It is not the phone and runs none of its code. It reads the serial diagnostic protocol that
flash.FlashHU6X8 speaks from a pseudo-terminal (made by stubs/phone.sh), answers each packet
from what it receives, and does the flash loader's work on its own flash, which starts from
an image file and is written back to that file on reset.

usage: phone.py IMAGE TTY
"""
import sys
import zlib

SECTOR = 0x10000
MEMORY_SECTOR = 0x01010000  # STARTMEMORY_SECTOR of the callers
MEMORY_DATA = 0x01030000    # STARTMEMORY_DATA of HuFlasher
FLASH_DATA = 0x600000       # ADR_MEMORY of HuFlasher


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0x8408 if crc & 1 else crc >> 1
    return crc ^ 0xFFFF


def frame(command, leading=False):
    crc = crc16(command)
    out = bytearray(b'\x7e' if leading else b'')
    for b in bytes(command) + bytes([crc & 0xFF, crc >> 8]):
        out += bytes([0x7D, b ^ 0x20]) if b in (0x7D, 0x7E) else bytes([b])
    return bytes(out + b'\x7e')


class Phone:
    def __init__(self, image, tty):
        self.image = image
        with open(image, 'rb') as f:
            self.flash = bytearray(f.read())
        self.tty = open(tty, 'r+b', buffering=0)
        self.memory = {}
        self.mode = 'AT'

    def byte(self):
        b = self.tty.read(1)
        if not b:
            raise EOFError
        return b[0]

    def send(self, data):
        self.tty.write(data)

    def packet(self):
        """Reads one packet up to its closing 0x7E; returns the command, or None on a bad CRC."""
        data = bytearray()
        while True:
            b = self.byte()
            if b == 0x7E:
                if data:
                    break
                continue  # the leading 0x7E of download mode
            if b == 0x7D:
                b = self.byte() ^ 0x20
            data.append(b)
        if len(data) < 3 or crc16(data[:-2]) != data[-2] | data[-1] << 8:
            return None
        return bytes(data[:-2])

    def read_memory(self, address, length):
        return bytes(self.memory.get(address + i, 0) for i in range(length))

    def write_flash(self, address, data):
        if len(self.flash) < address + len(data):
            self.flash += bytes(address + len(data) - len(self.flash))
        self.flash[address:address + len(data)] = data

    def at_mode(self):
        line = bytearray()
        while True:
            b = self.byte()
            if b == 0x0D:
                break
            line.append(b)
        if line.strip() == b'AT$QCDMG':
            self.send(b'\r\nOK\r\n')
            self.mode = 'DM'
        else:
            self.send(b'\r\nERROR\r\n')

    def dm_mode(self):
        command = self.packet()
        if command is None or not command:
            self.send(frame(b'\x03'))
        elif command[0] == 0x00:
            self.send(frame(b'\x00' + self.image.encode()[-16:]))
        elif command[0] == 0x01:
            self.send(frame(b'\x01' + zlib.crc32(self.flash).to_bytes(4, 'little')))
        elif command[0] in (0x29, 0x3A):
            self.send(frame(command))
            if command[0] == 0x3A:
                self.mode = 'DOWNLOAD'
        else:
            self.send(frame(b'\x03'))

    def download_mode(self):
        command = self.packet()
        if command is None or not command:
            self.send(frame(b'\x03', True))
        elif command[0] == 0x0F and len(command) >= 7:
            address = int.from_bytes(command[1:5], 'big')
            count = int.from_bytes(command[5:7], 'big')
            for i, b in enumerate(command[7:7 + count]):
                self.memory[address + i] = b
            self.send(frame(b'\x02', True))
        elif command[0] == 0x05:
            self.send(frame(b'\x02', True))
            # the flash loader takes two raw bytes: the sector, and the count of 64 KiB data blocks
            sector = self.byte()
            blocks = self.byte()
            self.write_flash(sector * SECTOR, self.read_memory(MEMORY_SECTOR, SECTOR))
            if blocks > 0:
                self.write_flash(FLASH_DATA, self.read_memory(MEMORY_DATA, blocks * SECTOR))
        elif command[0] == 0x0A:
            with open(self.image, 'wb') as f:
                f.write(self.flash)
            self.send(frame(b'\x02', True))
            self.memory = {}
            self.mode = 'AT'
        else:
            self.send(frame(b'\x03', True))

    def run(self):
        modes = {'AT': self.at_mode, 'DM': self.dm_mode, 'DOWNLOAD': self.download_mode}
        try:
            while True:
                modes[self.mode]()
        except (EOFError, OSError):
            pass


if __name__ == '__main__':
    Phone(sys.argv[1], sys.argv[2]).run()
