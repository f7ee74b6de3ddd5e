M/1.pak
6/town.s
