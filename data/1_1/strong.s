e1,79
z0
D
