# Part of the plain stand-in of the product's Python runtime: the clustering (cluster) recipe of the ML Python back end
# (`python -m daltetra.doctor.clustering.reg_cluster_recipe ARGS...`); see _recipe.py.
from daltetra.doctor._recipe import refuse

if __name__ == "__main__":
    refuse("Clustering with a model of the Python back end")
