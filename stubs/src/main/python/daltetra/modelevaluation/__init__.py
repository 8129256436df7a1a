# Part of the plain stand-in of the product's Python runtime: the drift kernel of model evaluations.
