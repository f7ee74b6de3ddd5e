8gs=0
