#!/usr/bin/python3
"""Writes small model folders for tries and tests of nova_voice_ctrl (initVWR's two paths):
  wakeup/keywords.txt, wakeup/config.ini         the wake word "hello computer", [KWS] threshold
  semantic/asr_models/config.ini                 [MODEL] intent_model_version, [INTENT] threshold
  semantic/asr_models/intent_models/tokenizer.json   a WordPiece vocabulary of everyday words
  semantic/asr_models/intent_models/bge_model_small_int8.onnx
      inputs input_ids, attention_mask (int64 [1,512]); output last_hidden_state (float [1,64]):
      the masked mean of a fixed random embedding for each token (special tokens count as zero).
Usage: make_voice_models.py FOLDER   (Debian's python3-onnx and python3-numpy)"""
import json
import os
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

WORDS = """a about after air alarm all am an and any are at back bathroom be bedroom bright call can
cancel close cold computer conditioner cooler day dim do door down fan for from garage go good hello
help here hot how i in is it kitchen light living lock lower make me minutes mom morning music
my next night no now of off on one open pause play please previous quieter raise room set show some
song start stop take temperature thank that the there this time timer to today tomorrow turn tv two
unlock up volume warmer weather what when where window with yes you your""".split()
PIECES = ["##s", "##ing", "##ed", "##er", "##ly"]
DIM = 64


def main(folder):
    wakeup = os.path.join(folder, "wakeup")
    os.makedirs(wakeup, exist_ok=True)
    with open(os.path.join(wakeup, "keywords.txt"), "w") as f:
        f.write("hello computer\n")
    with open(os.path.join(wakeup, "config.ini"), "w") as f:
        f.write("[KWS]\nkeywords_threshold=0.25f\n")
    models = os.path.join(folder, "semantic", "asr_models")
    intent = os.path.join(models, "intent_models")
    os.makedirs(intent, exist_ok=True)
    with open(os.path.join(models, "config.ini"), "w") as f:
        f.write("[MODEL]\nintent_model_version=1.0.0\n\n[INTENT]\nintent_similarity_threshold=0.05\n")

    vocab = {"[PAD]": 0}
    for i in range(1, 100):
        vocab["[unused%d]" % i] = i
    vocab.update({"[UNK]": 100, "[CLS]": 101, "[SEP]": 102, "[MASK]": 103})
    for token in WORDS + PIECES:
        vocab[token] = len(vocab)
    tokenizer = {"version": "1.0", "normalizer": {"type": "BertNormalizer", "lowercase": True},
                 "pre_tokenizer": {"type": "BertPreTokenizer"},
                 "model": {"type": "WordPiece", "unk_token": "[UNK]", "continuing_subword_prefix": "##",
                           "max_input_chars_per_word": 100, "vocab": vocab}}
    with open(os.path.join(intent, "tokenizer.json"), "w") as f:
        json.dump(tokenizer, f, ensure_ascii=False, indent=1)

    table = np.random.default_rng(7).standard_normal((len(vocab), DIM)).astype(np.float32)
    table[[0, 101, 102]] = 0
    nodes = [
        helper.make_node("Gather", ["table", "input_ids"], ["tokens"]),
        helper.make_node("Cast", ["attention_mask"], ["mask"], to=TensorProto.FLOAT),
        helper.make_node("Unsqueeze", ["mask", "axis2"], ["mask3"]),
        helper.make_node("Mul", ["tokens", "mask3"], ["masked"]),
        helper.make_node("ReduceSum", ["masked", "axis1"], ["total"], keepdims=0),
        helper.make_node("ReduceSum", ["mask", "axis1"], ["count"], keepdims=1),
        helper.make_node("Max", ["count", "one"], ["safe_count"]),
        helper.make_node("Div", ["total", "safe_count"], ["last_hidden_state"]),
    ]
    graph = helper.make_graph(
        nodes, "token_mean",
        [helper.make_tensor_value_info("input_ids", TensorProto.INT64, [1, 512]),
         helper.make_tensor_value_info("attention_mask", TensorProto.INT64, [1, 512])],
        [helper.make_tensor_value_info("last_hidden_state", TensorProto.FLOAT, [1, DIM])],
        [numpy_helper.from_array(table, "table"),
         numpy_helper.from_array(np.array([2], dtype=np.int64), "axis2"),
         numpy_helper.from_array(np.array([1], dtype=np.int64), "axis1"),
         numpy_helper.from_array(np.array([1.0], dtype=np.float32), "one")])
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(intent, "bge_model_small_int8.onnx"))


if __name__ == "__main__":
    main(sys.argv[1])
