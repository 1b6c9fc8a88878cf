// Built-in music source "Internet Archive": it declares its platform; its search finds nothing until a full source is installed.
module.exports = {
  platform: "Internet Archive",
  version: "1.0.0",
  async search(query, page, type) {
    return { isEnd: true, data: [] };
  },
};
