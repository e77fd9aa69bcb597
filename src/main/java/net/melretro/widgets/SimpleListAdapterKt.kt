package net.melretro.widgets
