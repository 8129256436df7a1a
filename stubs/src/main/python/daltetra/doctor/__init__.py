# Part of the plain stand-in of the product's Python runtime: the ML lab's Python back end.
