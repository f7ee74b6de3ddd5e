H远方
3/y1.m,/2.i,false,1
07,1
I
