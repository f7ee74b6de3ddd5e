H野外
3/field.m,/field.i,false,1
07,5
I
