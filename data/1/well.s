4井水很清。,0,false
