H野外
3/2.m,/2.i,false,1
07,1
e2,20,21
z0
f true,20,1
I
