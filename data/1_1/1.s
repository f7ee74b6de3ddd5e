H长坂坡
3/1.m,/1.i,false,1
05,5
<64,d,7,3,false,true,/talk.s,
<57,d,11,9,false,true,/walk.s,
<73,d,3,9,false,true,/save.s,
<20,d,13,10,false,true,/foe.s,
<79,d,1,7,false,true,/strong.s,
9R1>0,joined
<1,d,12,4,false,true,/join.s,
joined:
9R2>0,joined2
<2,d,14,7,false,true,/join2.s,
joined2:
f false,0,0
I
