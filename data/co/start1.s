o0,1
M/1_1.pak
6/1.s
