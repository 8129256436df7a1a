# Part of the plain stand-in of the product's Python runtime: the evaluation recipes of the ML Python back end.
