51000,true
