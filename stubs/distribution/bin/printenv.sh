#!/bin/sh
# Prints the environment of the user's shell, a NAME=value line each.
env
