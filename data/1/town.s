H城镇
3/town.m,/town.i,false,1
05,5
<6,d,7,3,false,true,/talk.s,
I
