9bx1=1,won
e1,20
z0
8bx1=1
D
won:
4野狗被打跑了。,1000
E
